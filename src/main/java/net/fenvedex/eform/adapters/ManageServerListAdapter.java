/*
 * Binds server entries to checkable list rows that show name, address and workspace, and reports
 * modify and delete taps to a handler supplied by the owner. The base class holds the context and
 * data list used here. Rows are built in initGetView. On first inflation it caches the child views
 * as tags. On every call it replaces the checked-state and click listeners, so a recycled row
 * always reports the item it currently shows. The delete callback also receives whether the row
 * was checked at the moment of the tap.
 */
package net.fenvedex.eform.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.fenvedex.eform.R;
import net.fenvedex.eform.adapters.custom.CustomBaseAdapter;
import net.fenvedex.eform.customviews.CheckableLinearLayout;
import net.fenvedex.eform.databeans.ServerDataBean;

public class ManageServerListAdapter extends CustomBaseAdapter<ServerDataBean> {

    /**
     * The root of this layout must be a CheckableLinearLayout, because initGetView casts the row
     * view to that type.
     */
    private final static int LAYOUT_ID = R.layout.manage_server_list_item;

    /**
     * Receives modify and delete taps and is called without a null check, so a handler has to be
     * passed to the constructor.
     */
    private ServerItemButtonHandle buttonHandler;

    public ManageServerListAdapter(Context context, List<ServerDataBean> dataList, ServerItemButtonHandle handler) {
        super(context, dataList);
        this.buttonHandler = handler;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public ServerDataBean getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns no view, so this adapter supplies no dropdown row.
     */
    @Override
    public View initGetDropDownView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
        return null;
    }

    @Override
    public View initGetView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
        final ServerDataBean currentServerData = getItem(position);

        // Child views are looked up once per inflated row and stored as tags keyed by their own
        // ids, so later binds read them with getTag instead of searching the view hierarchy.
        if(convertView == null) {
            convertView = View.inflate(context, LAYOUT_ID, null);
            convertView.setTag(R.id.icServerCheckBox, convertView.findViewById(R.id.icServerCheckBox));
            convertView.setTag(R.id.serverNameTextView, convertView.findViewById(R.id.serverNameTextView));
            convertView.setTag(R.id.serverAddressTextView, convertView.findViewById(R.id.serverAddressTextView));
            convertView.setTag(R.id.workspaceTextView, convertView.findViewById(R.id.workspaceTextView));
            convertView.setTag(R.id.modifyButton, convertView.findViewById(R.id.modifyButton));
            convertView.setTag(R.id.deleteButton, convertView.findViewById(R.id.deleteButton));
            convertView.setTag(R.id.dummy_serverAddress, convertView.findViewById(R.id.dummy_serverAddress));
            convertView.setTag(R.id.dummy_Workspace, convertView.findViewById(R.id.dummy_Workspace));
        }
        final CheckableLinearLayout checkableLayout = (CheckableLinearLayout) convertView;

        // The listener is set again on every bind, replacing the one a recycled row carried. When
        // checked it gives all five text views the connected colour, and otherwise the
        // not-connected colour. It looks the views up with findViewById rather than reading the
        // cached tags.
        checkableLayout.setOnCheckedChangeListener(new CheckableLinearLayout.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckableLinearLayout checkLayout, boolean isChecked) {
                if(isChecked) {
                    ((TextView) checkLayout.findViewById(R.id.serverNameTextView)).setTextColor(context.getResources().getColor(R.color.server_list_item_connected));
                    ((TextView) checkLayout.findViewById(R.id.serverAddressTextView)).setTextColor(context.getResources().getColor(R.color.server_list_item_connected));
                    ((TextView) checkLayout.findViewById(R.id.workspaceTextView)).setTextColor(context.getResources().getColor(R.color.server_list_item_connected));
                    ((TextView) checkLayout.findViewById(R.id.dummy_serverAddress)).setTextColor(context.getResources().getColor(R.color.server_list_item_connected));
                    ((TextView) checkLayout.findViewById(R.id.dummy_Workspace)).setTextColor(context.getResources().getColor(R.color.server_list_item_connected));
                } else {
                    ((TextView) checkLayout.findViewById(R.id.serverNameTextView)).setTextColor(context.getResources().getColor(R.color.server_list_item_not_connected));
                    ((TextView) checkLayout.findViewById(R.id.serverAddressTextView)).setTextColor(context.getResources().getColor(R.color.server_list_item_not_connected));
                    ((TextView) checkLayout.findViewById(R.id.workspaceTextView)).setTextColor(context.getResources().getColor(R.color.server_list_item_not_connected));
                    ((TextView) checkLayout.findViewById(R.id.dummy_serverAddress)).setTextColor(context.getResources().getColor(R.color.server_list_item_not_connected));
                    ((TextView) checkLayout.findViewById(R.id.dummy_Workspace)).setTextColor(context.getResources().getColor(R.color.server_list_item_not_connected));
                }
            }
        });

        ((TextView) convertView.getTag(R.id.serverNameTextView)).setText(currentServerData.name);
        ((TextView) convertView.getTag(R.id.serverAddressTextView)).setText(currentServerData.address);
        ((TextView) convertView.getTag(R.id.workspaceTextView)).setText(currentServerData.workspace);

        ((ImageView) convertView.getTag(R.id.modifyButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // currentServerData is captured per bind, and the listener is replaced on each
                // bind, so the handler receives the item this row is showing now.
                buttonHandler.onClickModifyButton(currentServerData);
            }
        });

        ((ImageView) convertView.getTag(R.id.deleteButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checked state is read when the tap happens rather than at bind time, so the
                // handler sees the row's current state.
                buttonHandler.onClickDeleteButton(currentServerData, checkableLayout.isChecked());
            }
        });


        return convertView;
    }

    /**
     * Implemented by the adapter's owner. Both callbacks run from the row buttons' click listeners
     * on the UI thread.
     */
    public interface ServerItemButtonHandle {
        public void onClickModifyButton(ServerDataBean serverData);
        public void onClickDeleteButton(ServerDataBean serverData, boolean isChecked);
    }

}
