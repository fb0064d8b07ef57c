/*
 * Shows the covers stored on the device that the current user may open, and opens one when it is
 * clicked. customizeOnResume reuses a list restored from saved state or the adapter's existing
 * items; otherwise it starts an ItemLoader. onItemsLoad keeps only the ids listed for the current
 * user and updates the pager and counter. A click first checks access with AccessManager, then
 * calls ItemInfoManager.loadItem. Its callbacks hide the indicator and either start the form or
 * PDF viewer activity or show a failure dialog.
 */
package net.fenvedex.eform.main.content.browser;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.artifex.mupdfdemo.PDFViewerActivity;
import com.artifex.mupdfdemo.PhonePDFViewerActivity;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.databeans.BaseCoverBean;
import net.fenvedex.eform.databeans.BrochureCoverBean;
import net.fenvedex.eform.databeans.FormBean;
import net.fenvedex.eform.databeans.FormCoverBean;
import net.fenvedex.eform.main.content.ManagersConnector;
import net.fenvedex.eform.phone.OfflinePreViewActivity;
import net.fenvedex.eform.re.activities.ReOfflineFillFormActt;
import net.fenvedex.eform.util.EFormApplicationCaster;
import net.fenvedex.eform.util.database.AccessManager;

public class OfflineBrowserFragment extends AbstractBrowserFragment implements
		ItemInfoManager.OnLoadItemListener, ItemInfoManager.ItemLoader.OnItemsLoadListener {

	private List<BaseCoverBean> list;
	private ItemInfoManager loadFormManager;

	private ManagersConnector connector;

	@Override
	protected void customizeOnCreate(Bundle savedInstanceState) {
		try {
			// The host activity must implement ManagersConnector; otherwise the fragment fails
			// with a descriptive ClassCastException.
			connector = (ManagersConnector) getActivity();
		} catch (ClassCastException e) {
			e.printStackTrace();
			throw new ClassCastException("Must implement ManagersConnector");
		}

		if (savedInstanceState != null) {
			// Restores the cover list written by customizeOnSavedInstances.
			list = (List<BaseCoverBean>) savedInstanceState
					.getSerializable("list");
		}

		loadFormManager = new ItemInfoManager(getActivity(), this);
	}

	@Override
	protected void customizeOnResume() {
		// A restored list is pushed into the adapter once and then cleared, so later resumes do
		// not apply it again.
		if (list != null && list.size() > 0) {
			browsePagerAdapter.setCoverList(list);
			list.clear();
		}

		// If the adapter already holds covers, nothing is reloaded.
		if (browsePagerAdapter.getCoversSize() > 0) {
			return;
		}

		indicatorVisibility(true, "");

		new ItemInfoManager.ItemLoader(loadFormManager, currentBrowseType, this)
				.execute();
	}

	@Override
	public void getCoversHandle() {

	}

	@Override
	protected void customizeOnSavedInstances(Bundle outState) {
		// The cast requires getCoverItems to return a Serializable list, or saving state fails.
		outState.putSerializable("list",
				(Serializable) browsePagerAdapter.getCoverItems());
	}

	@Override
	public void onLoadForm(boolean isSuccess, FormBean formBean) {
		indicatorVisibility(false, null);
		if (isSuccess) {
			// The loaded FormBean goes to the next screen through application data, not through
			// the intent.
			EFormApplicationCaster.getApplicationData(context).formBean = formBean;

			Intent intent = new Intent(
					context,
					AppData.isTabletDevice ? ReOfflineFillFormActt.class
							: OfflinePreViewActivity.class);
			intent.putExtra("isOfflineMode",
					AppData.isOfflineMode);

			context.startActivity(intent);

		} else {
			showLoadFailDialog();
		}
	}

	@Override
	public void onLoadBrochure(boolean isSuccess,
			BrochureCoverBean brochureCoverBean, File brochureFile) {
		indicatorVisibility(false, null);
		if (isSuccess) {
			// The opened brochure is also kept in shared static state alongside the intent extras.
			PublicDataContainer.currentBrochureData = brochureCoverBean;
			Intent intent = new Intent(context,
					AppData.isTabletDevice ? PDFViewerActivity.class
							: PhonePDFViewerActivity.class);
			intent.putExtra("BROCHURE_NAME",
					brochureCoverBean.name);
			intent.putExtra("isOfflineMode", true);
			// The plain absolute path, with no scheme, becomes the intent's data Uri.
			Uri uri = Uri.parse(brochureFile.getAbsolutePath());
			intent.setData(uri);
			context.startActivity(intent);

		} else {
			showLoadFailDialog();
		}
	}

	@Override
	public void onItemsLoad(List<BaseCoverBean> itemList) {
		indicatorVisibility(false, null);

		// The loading indicator is hidden first; if the fragment is no longer attached, the result
		// is discarded.
		if (!isAdded()) {
			return;
		}

		List<String> offlineUserDatas = connector.getOfflineItemManger()
				.getCurrentUserItems(PublicDataContainer.currentServerData,
						PublicDataContainer.currentUserId);

		// Walks backwards while removing any cover whose id is not in the current user's offline
		// list.
		for (int i = itemList.size() - 1; i >= 0; i--) {
			BaseCoverBean coverBean = itemList.get(i);

			String current = coverBean instanceof BrochureCoverBean ? ((BrochureCoverBean) coverBean).id
					: ((FormCoverBean) coverBean).id;

			if (!offlineUserDatas.contains(current)) {
				itemList.remove(i);
			}
		}

		browsePagerAdapter.setCoverList(itemList);
		// Reapplies the latest search word so the filter survives a reload.
		browsePagerAdapter.showKeywordItems(latestSearchWord);

		if (AppData.isTabletDevice) {
			if (browsePagerAdapter.getCoversSize() > 0) {
				viewPager.setVisibility(View.VISIBLE);
				itemsCounterTextView.setText(String
						.format(getString(currentBrowseType == BROWSE_TYPE_FORM ? R.string.registered_form
								: R.string.registered_brochure), browsePagerAdapter
								.getCoversSize()));
				itemsCounterTextView.setGravity(Gravity.LEFT
						| Gravity.CENTER_VERTICAL);
			} else {
				viewPager.setVisibility(View.GONE);
				itemsCounterTextView
						.setText(getString(R.string.no_has_offline_data));
				itemsCounterTextView.setGravity(Gravity.CENTER);

				// When nothing is stored on a tablet, the pager is hidden and the message is
				// centred and stretched below the search header.
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) itemsCounterTextView
						.getLayoutParams();
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				lp.addRule(RelativeLayout.BELOW, R.id.dummy_main_search_header);
			}
		} else {
			itemsCounterTextView.setText(String.format(
					getString(currentBrowseType == BROWSE_TYPE_FORM ? R.string.registered_form
							: R.string.registered_brochure), browsePagerAdapter
							.getCoversSize()));
		}

		browsePagerAdapter.setOnItemClickListener(this);
	}

	@Override
	public void onFormItemClick(FormCoverBean formCoverBean) {
		indicatorVisibility(true, null);

		// A false result hides the indicator, shows the access-denied dialog and skips loading.
		if (!new AccessManager(context)
				.getFormAccessDeniedValue(
						PublicDataContainer.currentServerData,
						PublicDataContainer.currentUserId)) {
			indicatorVisibility(false, null);
			formAccessDeniedDialog.show();
			isShowAccessDeniedDialog = true;
			return;
		}

		loadFormManager.loadItem(formCoverBean);
	}

	@Override
	public void onBrochureItemClick(BrochureCoverBean brochureCoverBean) {
		indicatorVisibility(true, null);

		if (!new AccessManager(context)
				.getBrochureAccessDeniedValue(
						PublicDataContainer.currentServerData,
						PublicDataContainer.currentUserId)) {
			indicatorVisibility(false, null);
			brochureAccessDeniedDialog.show();
			isShowAccessDeniedDialog = true;
			return;
		}

		loadFormManager.loadItem(brochureCoverBean);
	}

	/**
	 * Shared failure path for both form and brochure loads; the OK button only dismisses the
	 * dialog.
	 */
	private void showLoadFailDialog() {
		CustomAlertDialog dialog = new CustomAlertDialog(getActivity());
		dialog.setTitle(R.string.offline_data_error);
		dialog.setMessage(R.string.failed_to_openning_offline_data);
		dialog.setPositiveButton(android.R.string.ok, null);
		dialog.show();
	}

}
