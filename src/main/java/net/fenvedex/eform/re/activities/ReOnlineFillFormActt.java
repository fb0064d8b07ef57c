/*
 * Online form-filling screen. It takes the login, server and timestamp beans from the launching
 * intent or from saved state and publishes them to PublicDataContainer; guest mode substitutes
 * empty beans and the user id "guest". For renewal contracts it lays out the form at once. For
 * other contracts it shows progress and requests sequence values, and one of the two callbacks
 * continues the flow through setSequencesByType, which fills the sequence fields, lays out the
 * form and hides progress. A failure shows the sequence-failure dialog.
 */
package net.fenvedex.eform.re.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.databeans.ContractStatus;
import net.fenvedex.eform.databeans.LoginDataBean;
import net.fenvedex.eform.databeans.ResourceBean;
import net.fenvedex.eform.databeans.ServerDataBean;
import net.fenvedex.eform.databeans.TssBean;
import net.fenvedex.eform.model.AbstractField;
import net.fenvedex.eform.model.SequenceField;
import net.fenvedex.eform.util.network.sequence.SequenceDataContainer;
import net.fenvedex.eform.util.network.sequence.SequenceValueGetter;

public class ReOnlineFillFormActt extends ReAbsFillFormActt<ReOnlineFillFormActt>
	implements SequenceValueGetter.GetInternalSequenceCallBack, SequenceValueGetter.GetHttpSequenceCallBack
{

	public final static String ARG_LOGIN_DATA = "LoginData";
	public final static String ARG_SERVER_DATA = "ServerData";
	public final static String ARG_TIME_STAMP_CONF = "TimeStampData";
	/**
	 * The saved-state keys use the same strings as the intent extras.
	 */
	private final static String SAVED_INSTANCE_LOGIN_DATA = "LoginData";
	private final static String SAVED_INSTANCE_SERVER_DATA = "ServerData";
	private final static String SAVED_INSTANCE_TIME_STAMP_CONF = "TimeStampData";

	private int savedPagerPageIndex;
	private LoginDataBean currentLoginData;
	private ServerDataBean currentServerData;
	private TssBean currentTimeStampConf;

	@Override
	void absOnCreate(final Bundle savedInstanceState) {
		if(savedInstanceState == null) {
			savedPagerPageIndex = 0;

			currentLoginData =(LoginDataBean) getIntent().getSerializableExtra(ARG_LOGIN_DATA);
			currentServerData =(ServerDataBean) getIntent().getSerializableExtra(ARG_SERVER_DATA);
			currentTimeStampConf =(TssBean) getIntent().getSerializableExtra(ARG_TIME_STAMP_CONF);
		} else {
			savedPagerPageIndex = savedInstanceState.getInt("SAVED_INSTANCE_PAGER_PAGE_INDEX", 0);

			// These null checks keep any bean this instance already holds.
			if(currentLoginData == null) {
				currentLoginData =(LoginDataBean) savedInstanceState.getSerializable(SAVED_INSTANCE_LOGIN_DATA);
			}
			if(currentServerData == null) {
				currentServerData =(ServerDataBean) savedInstanceState.getSerializable(SAVED_INSTANCE_SERVER_DATA);
			}
			if(currentTimeStampConf == null) {
				currentTimeStampConf =(TssBean) savedInstanceState.getSerializable(SAVED_INSTANCE_TIME_STAMP_CONF);
			}
		}

		if(!guestModeManager.isGuestMode) {
			PublicDataContainer.currentLoginData = currentLoginData;
			// Outside guest mode the login bean must be present from the intent or the bundle,
			// because getCurrentUserId is called on it.
			PublicDataContainer.currentUserId = PublicDataContainer.currentLoginData.getCurrentUserId();
			PublicDataContainer.currentServerData = currentServerData;
		} else {
			PublicDataContainer.currentLoginData = new LoginDataBean();
			PublicDataContainer.currentUserId = "guest";
			PublicDataContainer.currentServerData = new ServerDataBean();
		}

		// Set in both modes, and null if neither the intent nor the bundle carried it.
		PublicDataContainer.timeStampConf = currentTimeStampConf;

		// Renewal (re-signing) skips the sequence request; in every other status the form is laid
		// out only after a callback arrives.
		if (formBean.contractStatus != ContractStatus.RENEWAL) {
			showProgress();
			// sequence 값을 획득한다.
			final SequenceValueGetter seqValueGetter = new SequenceValueGetter(self());
			// This activity is passed as both the internal and the HTTP callback, so whichever
			// path the getter takes reports back here.
			seqValueGetter.getSequenceValue(formBean, this, this);
		}
		else {
			// Sign 다시하기 일 경우 sequence 호출 없이 페이지를 바로 세팅.
			setLayoutContent( savedPagerPageIndex );
		}
	}

	@Override
	void absOnSaveInstanceState(final Bundle outState) {
		// Saves the published values rather than the fields, so in guest mode the empty
		// placeholder beans are what get stored.
		outState.putSerializable(SAVED_INSTANCE_LOGIN_DATA, PublicDataContainer.currentLoginData);
		outState.putSerializable(SAVED_INSTANCE_SERVER_DATA, PublicDataContainer.currentServerData);
		outState.putSerializable(SAVED_INSTANCE_TIME_STAMP_CONF, PublicDataContainer.timeStampConf);
	}

	@Override
	void absSetButtonsInTitleLayout(final Button btnExit, final Button btnSave, final Button btnComplete) {

		// 임시저장 기능이 해제되어 있으면 저장 버튼을 숨깁니다.
		if(PublicDataContainer.currentLoginData.serverConfigs != null &&
				!PublicDataContainer.currentLoginData.serverConfigs.tempStorageConfig.use) {
			btnSave.setVisibility(View.GONE);
		}
	}

	//==================================
	// callback Sequence Interface

	@Override
	public void internalSequenceCallBack(final boolean result, final String message, final SequenceDataContainer sequenceDataContainer) {

		if(formBean.sequenceName == null)
			formBean.sequenceName = "";

		if(result) {
			// For an INTERNAL form sequence an existing value is kept; otherwise it comes from the
			// container, and if it is still empty the dialog is shown and the form is not laid
			// out.
			if (formBean.formSequenceType.equals("INTERNAL")) {
				if (formBean.sequenceValue == null || formBean.sequenceValue.isEmpty()) {
					formBean.sequenceValue = sequenceDataContainer.getFormSequenceValue(formBean);
				}

				if (formBean.sequenceValue == null || formBean.sequenceValue.isEmpty()) {
					dialogGettingSequenceFailed().show();
					return;
				}
			}
			setSequencesByType(sequenceDataContainer);
		} else {
			dialogGettingSequenceFailed().show();
		}
	}

	@Override
	public void httpSequenceCallBack(final boolean result, final String message, final String sequence) {

		if(result) {
			formBean.sequenceValue = sequence;

			// No container is passed on the HTTP path; FORMSEQUENCE fields receive the fetched
			// value through formBean.sequenceValue.
			setSequencesByType(null);
		} else {
			formBean.sequenceValue = "";

			dialogGettingSequenceFailed().show();
		}
	}

	// 실제 각 FormSequence Or Sequence 형식별로 값들을 저장한다.
	private void setSequencesByType(SequenceDataContainer sequenceDataContainer) {

		//resource 기반으로 있는 map 별 field
		for(ResourceBean resourceBean : formBean.resources) {
			// Visits every field of every resource; only SequenceField instances are touched.
			for(AbstractField field : resourceBean.fieldList) {
				if (field instanceof SequenceField) {
					try {
						SequenceField sequenceF = (SequenceField) field;
						if (sequenceF.sequenceType.equals("INTERNAL")) {
							// INTERNAL fields keep any value they already have, FORMSEQUENCE
							// fields are always overwritten with the form-level value, and other
							// types are left alone.
							if (!sequenceF.hasValue())
								sequenceF.setValueToSave(sequenceDataContainer.getSequenceValueBy(field));
						} else if (sequenceF.sequenceType.equals("FORMSEQUENCE")) {
							sequenceF.setValueToSave(formBean.sequenceValue);
						}
					}
					catch (Throwable e)
					{
						// A failure on one field shows the dialog, and the loop goes on to the
						// remaining fields.
						e.printStackTrace();

						dialogGettingSequenceFailed().show();
					}
				}
			}
		}
		// Runs after every field is filled, so the pages render with the sequence values.
		setLayoutContent( savedPagerPageIndex );
		hideProgress();
	}
}
