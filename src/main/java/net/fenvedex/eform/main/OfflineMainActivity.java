/*
 * Completes the offline main screen. login sends the stored user id, the given password, the
 * current workspace and the GCM registration id to loginProcess. It reports through
 * CommonLoginCallBack with the base class's handler. Offline there is no failed-send list,
 * indicator toggle or menu refresh.
 */
package net.fenvedex.eform.main;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

import net.fenvedex.eform.CommonLoginCallBack;
import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.main.content.resend.AbstractSendFailFragment;

/**
 * 오프라인모드용 MainFrame
 */
public class OfflineMainActivity extends BaseOfflineMainActivity {
    @Override
    public void login(String password) {
        loginProcess.executeForOnline(PublicDataContainer.currentUserId, password, PublicDataContainer.currentServerData.workspace, GCMRegistrar.getRegistrationId(this), new CommonLoginCallBack(this, getLoginHandler()));
    }

    @Override
    public List<AbstractSendFailFragment.SendFailItem> getSendFailureList() {
        // Returns a new empty list on each call, so the menu's history badge stays hidden offline.
        return new ArrayList<AbstractSendFailFragment.SendFailItem>();
    }

    @Override
    public void toggleIndicator(boolean onOff) {}

    /**
     * Nothing is refreshed and the given runnable is not run here.
     */
    @Override
    public void updateMenuList(Runnable runnable) {}
}
