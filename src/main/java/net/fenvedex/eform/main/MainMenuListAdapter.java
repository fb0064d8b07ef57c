/*
 * Binds menu entries to main_menu_item rows. The context passed in must also be a MainHandler.
 * Each bind sets the icon and title, and shows the badge in two cases: "new" on the brochure or
 * notice row in guest mode, or the send-failure count on the history row. A check listener
 * restyles the row differently for tablets and phones. Checking a row in guest mode clears its
 * flag in the GuestModeManager singleton, so that badge stays hidden on later binds.
 */
package net.fenvedex.eform.main;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import net.fenvedex.eform.R;
import net.fenvedex.eform.adapters.custom.CustomBaseAdapter;
import net.fenvedex.eform.customviews.CheckableRelativeLayout;
import net.fenvedex.eform.databeans.AppData;
import net.fenvedex.eform.guestmode.GuestModeManager;
import net.fenvedex.eform.util.MenuContainUtil;

public class MainMenuListAdapter extends CustomBaseAdapter<MenuContainUtil.MenuDataBean> {
    private MainHandler mainHandler;

    private GuestModeManager guestModeManager;

    public MainMenuListAdapter(Context context, List<MenuContainUtil.MenuDataBean> dataList) {
        super(context, dataList);
        // Casts the context, so a context that is not a MainHandler throws ClassCastException at
        // construction.
        this.mainHandler = (MainHandler) context;
        this.guestModeManager = GuestModeManager.getInstance();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the item id, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public View initGetDropDownView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
        // No drop-down view is provided for this adapter.
        return null;
    }

    @Override
    public View initGetView(final int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
        final MenuContainUtil.MenuDataBean data = dataList.get(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.main_menu_item, parent, false);

            // Caches each child view as a tag keyed by its own id, so recycled rows skip
            // findViewById.
            convertView.setTag(R.id.menuIconRadioButton, convertView.findViewById(R.id.menuIconRadioButton));
            convertView.setTag(R.id.menuTitleTextView, convertView.findViewById(R.id.menuTitleTextView));
            convertView.setTag(R.id.menuNewBadge, convertView.findViewById(R.id.menuNewBadge));
        }

        RadioButton menuIconRadioButton = (RadioButton) convertView.getTag(R.id.menuIconRadioButton);
        menuIconRadioButton.setBackgroundResource(data.menuIconResourceID);

        final TextView menuTitle = (TextView) convertView.getTag(R.id.menuTitleTextView);
        menuTitle.setText(data.menuTitle);

        final TextView menuNewBadge = (TextView) convertView.getTag(R.id.menuNewBadge);

        // callID 2: 브로셔 메뉴, 0: 공지 메뉴
        if (guestModeManager.isGuestMode) {
            // Shows the badge when the brochure flag is set on the brochure row or the notice flag
            // is set on the notice row. Any other row hides it.
            if ((guestModeManager.isGuestModeBrochureMenuBadge && data.callID == MenuContainUtil.CALL_ID_MENU_BROCHURE) | (guestModeManager.isGuestModeNoticeBadge && data.callID == MenuContainUtil.CALL_ID_MENU_NOTICE)) {
                menuNewBadge.setVisibility(View.VISIBLE);
                menuNewBadge.setText(context.getString(R.string.n));
            } else {
                menuNewBadge.setVisibility(View.GONE);
            }
        } else {
            menuNewBadge.setVisibility(View.GONE);
        }

        // The history row overrides the guest result, and getSendFailureList is read on every
        // bind. For example, a count of 7 shows "7" at normal badge size, 150 shows max_count in
        // smaller text, and 0 hides the badge.
        if (data.callID == MenuContainUtil.CALL_ID_MENU_HISTORY) {
            int sendFailCount = mainHandler.getSendFailureList().size();

            if (sendFailCount > 0 && sendFailCount < 100) {
                menuNewBadge.setVisibility(View.VISIBLE);
                menuNewBadge.setText(String.valueOf(sendFailCount));
                menuNewBadge.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.text_size_badge));
            } else if (sendFailCount > 0 && sendFailCount >= 100) {
                menuNewBadge.setVisibility(View.VISIBLE);
                menuNewBadge.setText(context.getString(R.string.max_count));
                menuNewBadge.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.text_size_badge_small));
            } else {
                menuNewBadge.setVisibility(View.GONE);
            }
        }

        ((CheckableRelativeLayout) convertView).setOnCheckedChangeListener(new CheckableRelativeLayout.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckableRelativeLayout view, boolean isChecked) {
                if (isChecked) {
                    if (AppData.isTabletDevice) {
                        menuTitle.setTextColor(Color.BLACK);
                        view.setBackgroundResource(R.drawable.bg_menu_selected);
                        view.findViewById(R.id.selectArrow).setVisibility(View.VISIBLE);
                    } else {
                        menuTitle.setTextColor(context.getResources().getColor(R.color.base_green_color));
                        view.findViewById(R.id.menuLine).setBackgroundResource(R.color.base_green_color);
                    }

                    // Clearing the singleton flag makes the badge check above fail on later binds,
                    // so a viewed brochure or notice badge does not return.
                    if (guestModeManager.isGuestMode) {
                        if (guestModeManager.isGuestModeBrochureMenuBadge && data.callID == MenuContainUtil.CALL_ID_MENU_BROCHURE) {
                            menuNewBadge.setVisibility(View.GONE);
                            guestModeManager.isGuestModeBrochureMenuBadge = false;
                        }

                        if (guestModeManager.isGuestModeNoticeBadge && data.callID == MenuContainUtil.CALL_ID_MENU_NOTICE) {
                            menuNewBadge.setVisibility(View.GONE);
                            guestModeManager.isGuestModeNoticeBadge = false;
                        }
                    }
                } else {
                    // Unchecked rows go back to the not-selected text color, with the tablet
                    // background and arrow or the phone line color reset.
                    menuTitle.setTextColor(context.getResources().getColor(R.color.main_menu_not_selected_text));
                    if (AppData.isTabletDevice) {
                        view.setBackgroundResource(R.drawable.bg_menu_non_selected);
                        view.findViewById(R.id.selectArrow).setVisibility(View.INVISIBLE);
                    } else {
                        view.findViewById(R.id.menuLine).setBackgroundResource(R.color.no_touch_color);
                    }
                }
            }
        });

        return convertView;
    }
}
