package com.zaltetro.lib.background;

import static org.junit.Assert.assertEquals;

import com.zaltetro.lib.Host;
import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.entity.KFUserTagsEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/** tags set through KFAPIs are cached, stored by the tag service, and come back from its query at sign-in. */
@RunWith(RobolectricTestRunner.class)
public class TagsTest {

    @Test
    public void tagsReachTheTagServiceAndComeBack() throws Exception {
        final Host host = new Host("com.zaltetro.lib.action.XMPP.CONNECTION_CHANGED");
        String user = "tagged" + UUID.randomUUID().toString().substring(0, 8);
        KFAPIs.loginWithUserID(user, host.app);
        host.until("connected", 30000, () -> KFAPIs.isConnected());

        KFAPIs.setTagNickname("Lily", host.app);
        KFAPIs.setTagCity("Paris", host.app);
        KFAPIs.setTagSex("female", host.app);
        host.until("the tags in the cache", 10000, () -> "Paris".equals(KFAPIs.getTags(host.app).getCity()));
        assertEquals("Lily", KFAPIs.getTags(host.app).getNickname());

        // forget the cache; at the next sign-in the tag service's answer fills it again
        final KFUserTagsEntity tags = KFAPIs.getTags(host.app);
        tags.setCity(null);
        tags.setSex(null);
        KFAPIs.Logout(host.app);
        host.until("signed out", 30000, () -> !KFAPIs.isConnected());
        KFAPIs.loginWithUserID(user, host.app);
        host.until("the tags at sign-in", 30000, () -> "Paris".equals(KFAPIs.getTags(host.app).getCity()));
        assertEquals("female", KFAPIs.getTags(host.app).getSex());
    }
}
