/*
 * Lets the user pick an automatic temp-saving interval from a single-choice list and keeps the
 * choice in one of two places. In guest mode the interval lives only in the GuestModeManager
 * singleton's field; otherwise it goes through PreferenceUtil. onAttach prepares both helpers.
 * onCreateView builds the list, wires the click handler that writes the chosen interval, and then
 * checks the row matching the stored value. The nested adapter turns each row's numeric value into
 * a PreferenceUtil.TempSavingTime constant.
 */
package net.fenvedex.eform.main.content.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CheckableLinearLayout;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.util.PreferenceUtil;

public class TempSavingConfigFragment extends Fragment {

    public static final String TAG_TEMP_SAVING_CONFIG_CONTENT = "TAG_TEMP_SAVING_CONFIG_CONTENT";


    private ListView mSettingItemListView;

    private PreferenceUtil mPrefUtil;

    private GuestModeManager mGuestModeManager;

    /**
     * Both helpers are set here, before onCreateView runs, because the click handler and
     * checkedSettingItems read them.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mPrefUtil = new PreferenceUtil(getActivity());
        mGuestModeManager = GuestModeManager.getInstance();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View returnView = inflater.inflate(R.layout.temp_saving_config_frame, container, false);
        mSettingItemListView = (ListView) returnView.findViewById(R.id.settingItemListView);
        // With single choice mode, setItemChecked in checkedSettingItems marks one row and clears
        // the previous one, so exactly one interval shows as chosen.
        mSettingItemListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mSettingItemListView.setAdapter(new TempSavingTimeIntervalList(getActivity()));
        mSettingItemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's getItem first turns the row into a TempSavingTime constant. In
                // guest mode that constant is converted through the manager into its field only,
                // and nothing is written through PreferenceUtil; otherwise it is saved and
                // committed right away.
                if (mGuestModeManager.isGuestMode) {
                    mGuestModeManager.tempSaveInterval = mGuestModeManager.getTempSavingInterval(
                            (PreferenceUtil.TempSavingTime)parent.getAdapter().getItem(position));

                } else {
                    mPrefUtil.saveTempSavingInterval((PreferenceUtil.TempSavingTime) parent.getAdapter().getItem(position))
                            .commit();
                }
            }
        });
        // Runs on every view creation, so the checked row always reflects the stored interval, not
        // a leftover selection.
        checkedSettingItems();
        return returnView;
    }

    /**
     * Reads the interval from the same place the click handler writes it, then maps it to a row:
     * 15→0, 30→1, 60→2, 120→3, 180→4, 240→5, 300→6, and any other value (0 included) to row 7. For
     * example, a stored 120 checks row 3. This only lines up if the resource value array lists its
     * rows in that same order.
     */
    private void checkedSettingItems() {
        int tempSaveInterval;
        if (mGuestModeManager.isGuestMode) {
            tempSaveInterval = mGuestModeManager.tempSaveInterval;
        } else {
            tempSaveInterval = mPrefUtil.getPreferenceData().tempSaveInterval;
        }

        switch (tempSaveInterval) {
            case 1 * 15:
                mSettingItemListView.setItemChecked(0, true);
                break;
            case 2 * 15:
                mSettingItemListView.setItemChecked(1, true);
                break;
            case 4 * 15:
                mSettingItemListView.setItemChecked(2, true);
                break;
            case 8 * 15:
                mSettingItemListView.setItemChecked(3, true);
                break;
            case 12 * 15:
                mSettingItemListView.setItemChecked(4, true);
                break;
            case 16 * 15:
                mSettingItemListView.setItemChecked(5, true);
                break;
            case 20 * 15:
                mSettingItemListView.setItemChecked(6, true);
                break;
            default:
                mSettingItemListView.setItemChecked(7, true);
                break;
        }
    }

    /**
     * Backs the list with two parallel resource arrays: mItemArray gives the shown labels and the
     * row count, and mItemValueArray gives the value behind each row. The two must therefore have
     * the same length and order.
     */
    private static class TempSavingTimeIntervalList extends BaseAdapter {
        private Context mContext;

        private String[] mItemArray;
        private int[] mItemValueArray;

        TempSavingTimeIntervalList(Context context) {
            mContext = context;
            mItemArray = mContext.getResources().getStringArray(R.array.temp_saving_time_items);
            mItemValueArray = mContext.getResources().getIntArray(R.array.temp_saving_time_values);
        }

        @Override
        public int getCount() {
            return mItemArray.length;
        }

        @Override
        public Object getItem(int position) {
            // Maps a row's value to a constant, e.g. 60 → ONE_MINUTE. Any value that is not one of
            // the seven listed multiples of 15 yields NOT_USE.
            switch (mItemValueArray[position]) {
                case 1 * 15:
                    return PreferenceUtil.TempSavingTime.FIFTEEN_SECONDS;
                case 2 * 15:
                    return PreferenceUtil.TempSavingTime.THIRTY_SECONDS;
                case 4 * 15:
                    return PreferenceUtil.TempSavingTime.ONE_MINUTE;
                case 8 * 15:
                    return PreferenceUtil.TempSavingTime.TWO_MINUTES;
                case 12 * 15:
                    return PreferenceUtil.TempSavingTime.THREE_MINUTES;
                case 16 * 15:
                    return PreferenceUtil.TempSavingTime.FOUR_MINUTES;
                case 20 * 15:
                    return PreferenceUtil.TempSavingTime.FIVE_MINUTES;
                default:
                    return PreferenceUtil.TempSavingTime.NOT_USE;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; only its label and its checked-state listener are
            // set again for the new position.
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.setting_item_frame, null);
            }
            ((TextView)convertView.findViewById(R.id.itemNameTextView)).setText(mItemArray[position]);

            // Recolors the label whenever the list changes this row's checked state, so the single
            // selection shows in the selected colour and all other rows in the unselected one.
            if (convertView instanceof CheckableLinearLayout) {
                ((CheckableLinearLayout) convertView).setOnCheckedChangeListener(new CheckableLinearLayout.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CheckableLinearLayout checkableLayout, boolean isChecked) {
                        TextView settingItemNameView = (TextView) checkableLayout.findViewById(R.id.itemNameTextView);

                        if (isChecked) {
                            settingItemNameView.setTextColor(mContext.getResources().getColor(R.color.setting_item_selected));
                        } else {
                            settingItemNameView.setTextColor(mContext.getResources().getColor(R.color.setting_item_unselected));
                        }

                    }
                });

            }
            return convertView;
        }
    }
}
