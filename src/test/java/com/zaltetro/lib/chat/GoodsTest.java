/*
 * Exercises startECChat on c1/support with a goods card. The test uploads a generated 40x30 PNG
 * over HTTP to get a picture address, then opens the chat with that picture, a title, a price, the
 * goods link and a callback id. It checks the card's texts and waits for the picture to load. Taps
 * on the picture, title, price and card must reach the host callback in that order, each with its
 * own value. The send button must add the link as the last row and store it locally as a sent row.
 */
package com.zaltetro.lib.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.db.KFMessageHelper;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.interfaces.KFCallBack;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.entity.KFChatEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** startECChat shows the goods card with its picture, sends the goods link, and hands taps to the host's callback. */
@RunWith(RobolectricTestRunner.class)
public class GoodsTest {

    static final String GOODS_URL = "http://www.support-desk.example/shop/blue-shirt";

    @Test
    public void goodsCardShowsSendsAndCallsBack() throws Exception {
        final Host host = new Host(ChatScreen.CONNECTION_CHANGED);
        ChatScreen.signIn(host);
        // The width 40 is what the picture wait below compares the loaded bitmap against.
        String picture = upload(40, 30);
        // Filled by Calls, so the order of the entries records the order of the taps.
        final List<String> calls = new ArrayList<String>();
        Activity hostScreen = ChatScreen.hostScreen();
        // c1_support: its agent never signs in during the tests
        KFAPIs.startECChat(hostScreen, "c1", "support", "Support desk", null, false, 0, null, null, false,
                true, picture, "Blue shirt", "$19.90", GOODS_URL, "goods-7", false, new Calls(calls));
        // false, because neither the menu nor the robot was asked for, so the service looper is
        // not held while the screen is built.
        final KFChatActivity chat = ChatScreen.started(hostScreen, false).get();

        assertEquals(View.VISIBLE, ChatScreen.view(chat, "zaltetro_goods_detail_rlayout").getVisibility());
        TextView title = (TextView) ChatScreen.view(chat, "zaltetro_goods_introduction_textview");
        TextView price = (TextView) ChatScreen.view(chat, "zaltetro_goods_price_textview");
        final ImageView image = (ImageView) ChatScreen.view(chat, "zaltetro_goods_imageview");
        assertEquals("Blue shirt", title.getText().toString());
        assertEquals("$19.90", price.getText().toString());
        // Polls for up to ten seconds until the image view holds a bitmap 40 pixels wide, the
        // width uploaded above.
        host.until("the goods picture", 10000, () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 40);

        image.performClick();
        title.performClick();
        price.performClick();
        ChatScreen.view(chat, "zaltetro_goods_detail_rlayout").performClick();
        // Each callback prefixes its argument with a tag, so this list shows both which method
        // each tap reached and the value it carried.
        assertEquals(Arrays.asList("image " + picture, "title Blue shirt", "price $19.90", "goods goods-7"), calls);

        ChatScreen.view(chat, "zaltetro_goods_sendbtn").performClick();
        assertEquals(GOODS_URL, ChatScreen.rows(chat).get(ChatScreen.rows(chat).size() - 1));
        boolean storedAsSent = false;
        // Scans the rows KFMessageHelper returns for c1_support; the |= keeps the flag true once
        // any row is the link with getIssend() equal to 1.
        for (KFChatEntity row : KFMessageHelper.getMessages("c1_support", 0, 10)) {
            storedAsSent |= GOODS_URL.equals(row.getContent()) && row.getIssend() == 1;
        }
        assertTrue(storedAsSent);
    }

    /** Uploads a width x height PNG to the HTTP stand-in and returns the address it serves it at. */
    static String upload(int width, int height) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        // Builds a multipart/form-data body by hand with the boundary "goods": one part named
        // uploadedfile holding the PNG bytes, then the closing boundary line.
        HttpURLConnection post = (HttpURLConnection) new URL(
                "http://upload.support-desk.example/api/uploadoss/uploadAndroidImage.php").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "multipart/form-data; boundary=goods");
        OutputStream out = post.getOutputStream();
        out.write(("--goods\r\nContent-Disposition: form-data; name=\"uploadedfile\"; filename=\"goods.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes("UTF-8"));
        out.write(png.toByteArray());
        out.write("\r\n--goods--\r\n".getBytes("UTF-8"));
        // The address is cut from between the reply's first and last double quote, so <img
        // src="X"> gives X; a reply without quotes makes substring(0, -1) throw.
        String reply = new String(post.getInputStream().readAllBytes(), "UTF-8");   // <img src="URL">
        return reply.substring(reply.indexOf('"') + 1, reply.lastIndexOf('"'));
    }

    /** The host app's callback: notes the goods taps. */
    static class Calls implements KFCallBack {
        final List<String> calls;

        Calls(List<String> calls) {
            this.calls = calls;
        }

        public void OnTopDetailClicked() {
        }

        /**
         * Returns true here, while userSelfFaqAction returns false; the other callbacks that are
         * not about goods do nothing, because the test records only goods taps.
         */
        public boolean useTopRightBtnDefaultAction() {
            return true;
        }

        public void OnChatActivityTopRightButtonClicked() {
        }

        public boolean userSelfFaqAction() {
            return false;
        }

        public void OnFaqButtonClicked() {
        }

        public void OnEcGoodsInfoClicked(String goodsCallbackId) {
            calls.add("goods " + goodsCallbackId);
        }

        public void OnECGoodsImageViewClicked(String goodsImageViewURL) {
            calls.add("image " + goodsImageViewURL);
        }

        public void OnECGoodsTitleDetailClicked(String goodsTitleDetail) {
            calls.add("title " + goodsTitleDetail);
        }

        public void OnECGoodsPriceClicked(String goodsPrice) {
            calls.add("price " + goodsPrice);
        }
    }
}
