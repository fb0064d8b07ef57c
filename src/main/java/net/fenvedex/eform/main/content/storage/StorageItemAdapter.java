/*
 * Array adapter for draft rows built from drafts_list_item. Each row view stores its child views
 * as tags keyed by their own ids, so a recycled row needs no findViewById. usingEditMode flips one
 * flag and notifies the list, which rebinds every visible row with its check box shown or hidden.
 */
package net.fenvedex.eform.main.content.storage;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.fenvedex.eform.R;
import net.fenvedex.eform.util.DateUtil;
import net.fenvedex.eform.util.draft.TemporaryContractData;

/**
 * 서식 보관함 목록 - 저장 이름, 서식 이름, 작성 모드, 저장 시각을 출력한다.
 * In edit mode each row shows its check box.
 */
public class StorageItemAdapter extends ArrayAdapter<TemporaryContractData> {

    private boolean mIsEditMode = false;

    public StorageItemAdapter(Context context, List<TemporaryContractData> list) {
        // Resource id 0 is passed because getView inflates its rows itself.
        super(context, 0, list);
    }

    public void usingEditMode(boolean isEditMode) {
        this.mIsEditMode = isEditMode;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Child lookups happen only when a row is first inflated; recycled rows reuse the stored
        // tags.
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.drafts_list_item, null);
            convertView.setTag(R.id.checkBox, convertView.findViewById(R.id.checkBox));
            convertView.setTag(R.id.tempNameTextView, convertView.findViewById(R.id.tempNameTextView));
            convertView.setTag(R.id.formNameTextView, convertView.findViewById(R.id.formNameTextView));
            convertView.setTag(R.id.writtenModeTextView, convertView.findViewById(R.id.writtenModeTextView));
            convertView.setTag(R.id.saveTimeTextView, convertView.findViewById(R.id.saveTimeTextView));
        }

        TemporaryContractData item = getItem(position);

        ((View) convertView.getTag(R.id.checkBox)).setVisibility(mIsEditMode ? View.VISIBLE : View.GONE);
        ((TextView) convertView.getTag(R.id.tempNameTextView)).setText(item.tempName);
        ((TextView) convertView.getTag(R.id.formNameTextView)).setText(item.name);
        ((TextView) convertView.getTag(R.id.writtenModeTextView)).setText(item.isOfflineWritten ? R.string.off_line : R.string.on_line);
        ((TextView) convertView.getTag(R.id.saveTimeTextView)).setText(DateUtil.getDateTo(DateUtil.DateType.yyyyMMdd_hhmm, item.saveTime));
        return convertView;
    }
}
