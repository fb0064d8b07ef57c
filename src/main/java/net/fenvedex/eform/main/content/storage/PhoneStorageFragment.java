/*
 * Shows saved contract drafts in a list, filters them by type and switches between opening one
 * draft and multi-selecting drafts to delete. The edit flag isUsingEditMode decides what a row tap
 * does. setUsingEditMode keeps the adapter, the list's choice mode and the title bars in step with
 * that flag. Each filter pass (on resume, a type pick or a delete) runs through filterItems, and
 * its callback clears or resets the checked rows. isSomethingSelected mirrors whether any rows are
 * checked, and it drives the select-all label.
 */
package net.fenvedex.eform.main.content.storage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.fenvedex.eform.PublicDataContainer;
import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.util.draft.TempStoreManager;
import net.fenvedex.eform.util.draft.TemporaryContractData;

public class PhoneStorageFragment extends AbstractStorageFragment {

	/**
	 * The default title bar, the edit bar and the type picker take turns being visible. The click
	 * handlers below hide one and show another.
	 */
	private RelativeLayout defaultSubTitleLayout;
	private RelativeLayout storageEditLayout;
	private LinearLayout selectTypeLayout;
	private TextView selectAllTextView;
	
    public PhoneStorageFragment() {
	}
    
    @Override
	protected void customOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		defaultSubTitleLayout = (RelativeLayout) returnView.findViewById(R.id.defaultSubTitleLayout);
		final TextView editTextView = (TextView) returnView.findViewById(R.id.editTextView);
		final TextView typeTextView = (TextView) returnView.findViewById(R.id.typeTextView);
		storageEditLayout = (RelativeLayout) returnView.findViewById(R.id.storageEditLayout);
		selectAllTextView = (TextView) returnView.findViewById(R.id.selectAllTextView);
		final TextView deleteTextView = (TextView) returnView.findViewById(R.id.deleteTextView);
		final TextView confirmTextView = (TextView) returnView.findViewById(R.id.confirmTextView);
		selectTypeLayout = (LinearLayout) returnView.findViewById(R.id.selectTypeLayout);
		final TextView wholeFormTextView = (TextView) returnView.findViewById(R.id.wholeFormTextView); // 전체
		final TextView onlineFormTextView = (TextView) returnView.findViewById(R.id.onlineFormTextView);
		final TextView offlineFormTextView = (TextView) returnView.findViewById(R.id.offlineFormTextView);
		
		draftsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In edit mode a tap only toggles a check, so this branch just syncs
				// isSomethingSelected and the select-all label with the list's checked count.
				if (isUsingEditMode == true) {
					// The flag may be stale after a tap unchecks the last row, so it is re-derived
					// from getCheckedItemCount. For example, unchecking the only checked row gives
					// a count of 0, and the label goes back to select all.
					if (isSomethingSelected) {
						if (draftsListView.getCheckedItemCount() == 0) {
							isSomethingSelected = false;
							selectAllTextView.setText(R.string.select_all);
						} else {
							isSomethingSelected = true;
							selectAllTextView.setText(R.string.select_all_cancel);
						}
					} else {
						isSomethingSelected = true;
						selectAllTextView.setText(R.string.select_all_cancel);
					}
				} else {
					// 게스트 모드인지 체크
					if (System.currentTimeMillis() - lastClickTime > 1000) {
						// A draft opens only when more than 1000 ms have passed since
						// lastClickTime.
						boolean isGuestMode = guestModeManager.isGuestMode;
						/** 업로드 권한이 있는지 확인
						 * 오프라인 모드 혹은 게스트 or 업로드 권한이 있을 경우 저장계약서를 불러올수 있음.
						 *****************************************************************************/
						if (!isOfflineMode) {
							// Online, a logged-in user needs contract upload permission to open a
							// draft. Offline mode and guest mode skip this check.
							if (!isGuestMode && !PublicDataContainer.currentLoginData.hasContractUploadPermission()) {
								showPermissionDlg(getActivity());
								return;
							}
						}
						// The draft is looked up through the adapter at the tapped position, so
						// the id comes from the currently filtered list.
						openStorageContract(((TemporaryContractData)parent.getAdapter().getItem(position)).id);
					}
				}
			}
		});
		
		// 편집
		editTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setUsingEditMode(true);
				// Entering edit mode starts with nothing checked and the label reading select all.
				initEditState(false);
			}
		});
		
		// 종류
		typeTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				defaultSubTitleLayout.setVisibility(View.GONE);
				selectTypeLayout.setVisibility(View.VISIBLE);
			}
		});
		
		// 취소
		confirmTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving edit mode restores the default title bar and returns the list to single
				// choice.
				defaultSubTitleLayout.setVisibility(View.VISIBLE);
				storageEditLayout.setVisibility(View.GONE);
				setUsingEditMode(false);
			}
		});
		
		// 전체선택 및 선택취소
		selectAllTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty list ignores select-all, so the flag and label stay as they are.
				if (draftsListView.getAdapter().getCount() > 0) {
					// The tap selects all unless rows are actually checked. If the flag is true
					// but the checked count is 0, it still selects all; if two rows are checked,
					// it clears them.
					if (isSomethingSelected) {
						if (draftsListView.getCheckedItemCount() == 0) {
							initEditState(true);
						} else {
							initEditState(false);
						}
					} else {
						initEditState(true);
					}
				}
			}
		});
		
		// 삭제
		deleteTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The not-selected dialog is shown before the empty-adapter check, so pressing
				// delete with no checks always gets feedback.
				if (draftsListView.getCheckedItemCount() <= 0) {
                    showNotSelectedFormDlg(getActivity());
                    return;
                }
				
				if (draftsAdapter.getCount() <= 0) {
					return;
				}
				
				CustomAlertDialog alert = new CustomAlertDialog(getActivity());
				alert.setTitle(R.string.delete_saving);
				alert.setMessage(R.string.are_you_delete_selected_saving);
				alert.setPositiveButton(android.R.string.yes, new CustomAlertDialog.ButtonClickListener() {
					@Override
					public void buttonClick() {
						try {
							boolean isGuestMode = guestModeManager.isGuestMode;
							// Only checked positions are removed from tempStoreManager. The list's
							// own rows change only after the filter pass in finally.
							for (int i = draftsListView.getCount() - 1; i >= 0; i--) {
								if (draftsListView.isItemChecked(i)) {
									if (isGuestMode == false) {
										tempStoreManager.remove(((TemporaryContractData)draftsListView.getItemAtPosition(i)).id);
									} else {
										long id = ((TemporaryContractData)draftsListView.getItemAtPosition(i)).id;
										// In guest mode the sample draft is kept, and a toast is
										// shown for each checked sample row.
										if (id != TempStoreManager.GUEST_MODE_SAMPLE_SAVE) {
											tempStoreManager.remove(((TemporaryContractData)draftsListView.getItemAtPosition(i)).id);
										} else {
											Toast.makeText(getActivity(), R.string.not_delete_sample_form, Toast.LENGTH_SHORT).show();
										}
									}
								}
							}
						} catch (NullPointerException e) {
							e.printStackTrace();
						} finally {
							// The list is refiltered even if a NullPointerException broke the
							// loop. Its callback then refreshes the adapter and clears the checks,
							// so the list matches what remains in storage.
							filterItems(new Runnable() {
								@Override
								public void run() {
									draftsAdapter.notifyDataSetChanged();
									initEditState(false);
								}
							});
						}
					}
				});
				alert.setNegativeButton(android.R.string.no, null);
				alert.show();
			}
		});
		
		// 전체
		wholeFormTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				executeViewMode(VIEW_ALL);
			}
		});
		
		// 전자서명
        onlineFormTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				executeViewMode(VIEW_ONLINE);
			}
		});
        
        // 오프라인전자서명
        offlineFormTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				executeViewMode(VIEW_OFFLINE);
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Each time the fragment resumes, the drafts are reloaded and the checks are cleared. The
		// current edit flag is then applied again to the adapter and the choice mode.
		filterItems(new Runnable() {
			@Override
			public void run() {
				unSelectAllItem();
                draftsAdapter.usingEditMode(isUsingEditMode);
                draftsListView.setChoiceMode(isUsingEditMode ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
			}
		});
		 
	}
	
	/**
	 * viewMode is 0 for all forms, 1 for online and 2 for offline, matching the cases in
	 * getCountOfViewMode. It is stored in latestViewMode before filterItems runs, and checks are
	 * cleared once filtering ends.
	 */
	private void executeViewMode(int viewMode) {
		defaultSubTitleLayout.setVisibility(View.VISIBLE);
		selectTypeLayout.setVisibility(View.GONE);
		latestViewMode = viewMode;
		filterItems(new Runnable() {
			@Override
			public void run() {
				unSelectAllItem();
			}
		});
	}
	
	/**
	 * Passes the state on to initDraftListView and sets the label to match it: select all cancel
	 * when true, select all when false. It then stores the state in isSomethingSelected.
	 */
	private void initEditState(boolean isSomethingSelected) {
		initDraftListView(isSomethingSelected);
		selectAllTextView.setText(isSomethingSelected ? R.string.select_all_cancel : R.string.select_all);
		this.isSomethingSelected = isSomethingSelected;
	}
	
	/**
	 * Same as initEditState(false) but leaves the label text unchanged.
	 */
	private void unSelectAllItem() {
		initDraftListView(false);
		isSomethingSelected = false;
	}

	@Override
	protected String getCountOfViewMode(int viewmode) {
		String titleString;
		switch (viewmode) {
		case VIEW_ONLINE:
			titleString = getString(R.string.online_storage);
			break;
		case VIEW_OFFLINE:
			titleString = getString(R.string.offline_storage);
			break;
		default:
			titleString = getString(R.string.all_storage);
			break;
		}
		return String.format(titleString, draftsListView.getAdapter().getCount());
	}
	
	/**
	 * Public so callers outside the handlers can switch modes. It does not clear checked rows;
	 * callers such as the edit handler do that through initEditState.
	 */
	public void setUsingEditMode(boolean editMode) {
		this.isUsingEditMode = editMode;
		draftsAdapter.usingEditMode(editMode);
		draftsListView.setChoiceMode(editMode ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
		defaultSubTitleLayout.setVisibility(editMode ? View.GONE : View.VISIBLE);
		storageEditLayout.setVisibility(editMode ? View.VISIBLE : View.GONE);
	}	
}
