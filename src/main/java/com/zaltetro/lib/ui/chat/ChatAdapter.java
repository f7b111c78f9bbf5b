/*
 * Binds a list of KFChatEntity messages to list rows and plays voice clips. Rows with isSend 0 use
 * the left layout and other values use the right. getItemViewType gives type 1 for isSend 1 and
 * type 0 otherwise, so for values 0 and 1 recycled views come back with the matching layout.
 * getView picks a rendering from the message text: an HTML img tag, an image file path, an .amr
 * clip, a zaltetro_location: string, or text with emoticon codes. One MediaPlayer is shared by all
 * rows. The per-row listeners call back into playVoice and toggleInputMethod, which need context
 * to be a KFChatActivity.
 */
package com.zaltetro.lib.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltetro.lib.image.HtmlImageGetter;
import com.zaltetro.lib.image.HtmlTagHandler;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.ui.entity.KFChatEntity;
import com.zaltetro.lib.utils.KFExpressionUtil;
import com.zaltetro.lib.utils.KFImageUtils;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFLog;

import java.util.List;

public class ChatAdapter extends BaseAdapter implements MediaPlayer.OnErrorListener {
    static final String TAG = ChatAdapter.class.getSimpleName();

    Context context;

    private LayoutInflater inflater;
    /**
     * The caller's list is held as is and cast to KFChatEntity on each read, so the count and rows
     * follow its current contents.
     */
    private List messages;
    /**
     * There is one player for every row, so starting a clip in playVoice stops whichever clip was
     * playing.
     */
    private MediaPlayer mediaPlayer;


    public ChatAdapter(Context context, List messages) {
        this.context = context;
        this.messages = messages;
        this.inflater = LayoutInflater.from(context);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnErrorListener(this);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        KFChatEntity entity = (KFChatEntity) messages.get(position);
        boolean isComMeg = entity.isSend() == 1 ? true : false;
        return isComMeg ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        KFChatEntity entity = (KFChatEntity) messages.get(position);
        boolean isComMsg = entity.isSend() == 0;
        ViewHolder viewHolder;
        // Only fresh rows inflate a layout and look up the four TextViews. A recycled row reuses
        // the holder stored in its tag, which depends on the view types keeping left and right
        // rows apart.
        if (convertView == null) {
            if (isComMsg) {
                convertView = inflater.inflate(KFResUtil.getResofR(context).getLayout("zaltetro_chatting_item_msg_text_left"), null);
            } else {
                convertView = inflater.inflate(KFResUtil.getResofR(context).getLayout("zaltetro_chatting_item_msg_text_right"), null);
            }
            viewHolder = new ViewHolder();
            viewHolder.sendTime = (TextView) convertView.findViewById(KFResUtil.getResofR(context).getId("tv_sendtime"));
            viewHolder.userName = (TextView) convertView.findViewById(KFResUtil.getResofR(context).getId("tv_username"));
            viewHolder.chatContent = (TextView) convertView.findViewById(KFResUtil.getResofR(context).getId("tv_chatcontent"));
            viewHolder.time = (TextView) convertView.findViewById(KFResUtil.getResofR(context).getId("tv_time"));
            viewHolder.isLeft = isComMsg;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.sendTime.setText(entity.getDate());
        // Listeners are rebuilt on every bind so they carry this position's entity, not the one
        // the recycled row showed before.
        viewHolder.chatContent.setOnClickListener(new MessageClickListener(this, entity));
        viewHolder.chatContent.setOnLongClickListener(new MessageLongClickListener(this, entity));
        // A recycled row still holds the previous message's text, drawables and the 200 by 200
        // size an image row sets, so all are cleared before the matching branch fills them.
        viewHolder.chatContent.setText("");
        viewHolder.chatContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        viewHolder.chatContent.setMinHeight(0);
        viewHolder.chatContent.setMaxHeight(Integer.MAX_VALUE);
        viewHolder.chatContent.setMinWidth(0);
        viewHolder.chatContent.setMaxWidth(Integer.MAX_VALUE);


        // The checks run in order and the first match wins. "/sdcard/a.png" takes the thumbnail
        // branch, while a location string ending in ".amr" gets the voice icon, not the map icon.
        if (entity.getText().startsWith("<img")) {
            Log.d(TAG, "image:" + entity.getText());
            Spanned span = Html.fromHtml(entity.getText(), new HtmlImageGetter(context, viewHolder.chatContent), new HtmlTagHandler(context));
            viewHolder.chatContent.setText(span);

            // These sizes are in pixels and give the image a fixed 200 by 200 box.
            viewHolder.chatContent.setHeight(200);
            viewHolder.chatContent.setWidth(200);
            viewHolder.chatContent.setMovementMethod(LinkMovementMethod.getInstance());

        } else if (entity.getText().endsWith(".jpg") || entity.getText().endsWith(".jpeg") || entity.getText().endsWith(".png") || entity.getText().endsWith(".bmp") || entity.getText().endsWith(".gif")) {
            Log.d(TAG, "jpg:" + entity.getText());

            Bitmap bitmap = KFImageUtils.loadImgThumbnail(entity.getText(), 200, 200);

            ImageSpan imgSpan = new ImageSpan(context, bitmap);
            // A single-space string gives the ImageSpan one character to replace, covering index 0
            // to 1.
            SpannableString spanText = new SpannableString(" ");
            spanText.setSpan(imgSpan, spanText.length() - 1, spanText.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            viewHolder.chatContent.setText(spanText);
            viewHolder.chatContent.setMovementMethod(LinkMovementMethod.getInstance());
        } else if (entity.getText().endsWith(".amr")) {
            Log.d(TAG, "amr:" + entity.getText());
            // The voice icon goes on the right side of the bubble, with no text. Left rows get the
            // chatfrom icon and right rows the chatto icon.
            if(isComMsg) {
                viewHolder.chatContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, KFResUtil.getResofR(context).getDrawable("zaltetro_chatfrom_voice_playing"), 0);
            }else{
                viewHolder.chatContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, KFResUtil.getResofR(context).getDrawable("zaltetro_chatto_voice_playing"), 0);
            }

        } else if (entity.getText().startsWith("zaltetro_location:")){
            Log.d(TAG, "zaltetro_location: " + entity.getText());
          // Location rows show only the map icon; the text stays empty from the reset above.
          viewHolder.chatContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, KFResUtil.getResofR(context).getDrawable("ic_common_def_map"), 0);
        }
            else {
            String content = entity.getText();
            // Emoticon codes in the text are replaced with their images
            String regex = "zaltetro_f0[0-9]{2}|zaltetro_f10[0-7]";
            // Codes zaltetro_f000 to zaltetro_f099 match the first alternative, zaltetro_f100 to
            // zaltetro_f107 the second. If parsing throws, the bubble stays blank from the reset
            // above.
            try {
                SpannableString spannableString = KFExpressionUtil.getExpressionString(context, content, regex);
                viewHolder.chatContent.setText(spannableString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // A tap on the row outside the bubble closes the keyboard and the panel.
        convertView.setOnClickListener(new PanelCloseListener(this));
        return convertView;
    }

    void playVoice(String path) {
        try {
            if (null == mediaPlayer) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnErrorListener(this);
            }
            // Reset after stop puts the player back in its idle state, the only state where
            // setDataSource is allowed, so a new clip can load into the same player.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
            mediaPlayer.setOnPreparedListener(new VoicePreparedListener(this));
            // prepareAsync returns at once; what happens when preparation finishes is left to
            // VoicePreparedListener.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void toggleInputMethod(boolean isShow) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // true flips the keyboard's visibility rather than forcing it shown. false hides it
        // through the activity's window token, so context must be a KFChatActivity.
        if (isShow) {
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            imm.hideSoftInputFromWindow(((KFChatActivity) context).getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Reset returns the player to idle so the next playVoice can reuse it. Returning false tells
     * MediaPlayer the error was not handled, so it then calls any completion listener.
     */
    public boolean onError(MediaPlayer mod, int what, int extra) {
        KFLog.d("mediaplayer error what:" + what + " extra:" + extra);
        mediaPlayer.reset();
        return false;
    }
}
