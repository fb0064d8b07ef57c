/*
 * Saves a draft through FormSaveActivity, then reads it back with a newly built TempStoreManager.
 * The first save is new (saved index 0) under a typed name. The second save reuses that draft's id
 * with an empty name and must overwrite the stored draft, not add one. setUp leaves guest mode,
 * resets the shared record list, user and server data, names the application's form and gives it
 * one attachment. The stored form and attachments are opened with SimpleCryptoUtil.byteDecrypt to
 * check their contents.
 */
package net.fenvedex.eform.util.draft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.databeans.AttachmentDataBean;
import net.fenvedex.eform.databeans.EFormApplication;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.databeans.RecordDataBean;
import net.fenvedex.eform.databeans.ServerDataBean;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.phone.FormSaveActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** A draft saved from the save screen is found again by a newly opened store and re-saved in place. */
@RunWith(RobolectricTestRunner.class)
public class DraftSaveTest {

    private EFormApplication app;

    @Before
    public void setUp() {
        // AsyncTask bodies run inline, so the save has finished when the confirm click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        GuestModeManager.getInstance().isGuestMode = false;
        PublicDataContainer.recordDataList = new ArrayList<RecordDataBean>();
        PublicDataContainer.currentUserId = "kim";
        PublicDataContainer.currentServerData = new ServerDataBean();
        app = (EFormApplication) RuntimeEnvironment.getApplication();
        app.formBean.name = "Join";
        app.attachmentData = new AttachmentDataBean();
        app.attachmentData.attachmentList = new ArrayList<byte[]>();
        app.attachmentData.attachmentList.add(new byte[]{1, 2, 3});
    }

    @Test
    public void draftIsFoundAfterReopeningAndResavedInPlace() throws Exception {
        saveFromScreen(0L, "My draft");
        // Taking entry 0 assumes this save is the only draft the new store reads.
        TemporaryContractData draft = reopenedDrafts().get(0);
        assertTrue(draft.id > TempStoreManager.GUEST_MODE_SAMPLE_SAVE);
        assertEquals("My draft", draft.tempName);
        assertEquals("kim", draft.userId);
        // The form and attachment parts are stored as encrypted bytes, and byteDecrypt returns the
        // object, which is cast here.
        FormBean form = (FormBean) SimpleCryptoUtil.byteDecrypt(draft.contractForm);
        assertEquals("Join", form.name);
        assertEquals("My draft", form.tempName);
        List<?> attachments = (List<?>) SimpleCryptoUtil.byteDecrypt(draft.attachments);
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) attachments.get(0));

        // Saving under the existing id with an empty name must keep one draft with the same id.
        // The empty name makes the saved name "Join", the form's name.
        saveFromScreen(draft.id, "");
        List<TemporaryContractData> drafts = reopenedDrafts();
        assertEquals(1, drafts.size());
        assertEquals(draft.id, drafts.get(0).id);
        assertEquals("Join", drafts.get(0).tempName);
    }

    /** FormSaveActivity as the phone form screen starts it: type the name, tap confirm. */
    private void saveFromScreen(long savedIndex, String name) {
        // SAVED_INDEX is 0 for a new draft, or the id of the draft to overwrite.
        Intent intent = new Intent(app, FormSaveActivity.class).putExtra(TempStoreManager.SAVED_INDEX, savedIndex);
        Activity screen = Robolectric.buildActivity(FormSaveActivity.class, intent).setup().get();
        EditText nameEditText = (EditText) screen.findViewById(R.id.nameEditText);
        // Focus is put on the name field as a user's tap would put it.
        shadowOf(screen).setCurrentFocus(nameEditText);
        nameEditText.setText(name);
        screen.findViewById(R.id.confirmTextView).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    private List<TemporaryContractData> reopenedDrafts() {
        // A new store on each call, so the list comes from what was saved, not from the instance
        // that did the saving; idling runs any main-thread work the store posts before getList.
        TempStoreManager store = new TempStoreManager(app);
        shadowOf(Looper.getMainLooper()).idle();
        return store.getList();
    }
}
