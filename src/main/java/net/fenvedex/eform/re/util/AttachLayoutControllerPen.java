/*
 * Drives a drawing toolbar panel with pen, highlighter and eraser modes. initialize inflates the
 * layout into a caller's container, binds the views and wires undo/redo, a draw-use switch, a mode
 * radio group, two color groups shown in a flipper, size minus/plus buttons with a scaled preview,
 * and an erase-all confirmation. User actions leave through ActionDelegate. Current mode and color
 * live in the radio groups' checked ids, and size lives in penSizeIndex. Call the constructor,
 * then initialize, before anything that touches views, then setInitialSetting. saveInitialSetting
 * writes the four bundle keys that setInitialSetting(boolean, Bundle) reads back.
 */
package net.fenvedex.eform.re.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.ViewFlipper;

import net.fenvedex.eform.R;
import net.fenvedex.eform.customviews.CustomAlertDialog;
import net.fenvedex.eform.re.var.FormFillMode;

public class AttachLayoutControllerPen {

    private String myId = "";
    public AttachLayoutControllerPen(@NonNull String id) {
        myId = id;
    }

    // static
    public static final float[] PEN_SIZES = {2.5f, 5f, 10f, 20f, 30f, 40f};

    /**
     * Bundle keys shared by saveInitialSetting and setInitialSetting(boolean, Bundle); the two
     * methods must keep using the same names.
     */
    public static final String SAVED_INSTANCE_INITIAL_POPUP_SHOWN = "SAVED_INSTANCE_INITIAL_POPUP_SHOWN";
    public static final String SAVED_INSTANCE_MODE_IID = "SAVED_INSTANCE_MODE_IID";
    public static final String SAVED_INSTANCE_COLOR_IID = "SAVED_INSTANCE_COLOR_IID";
    public static final String SAVED_INSTANCE_SIZE_INDEX = "SAVED_INSTANCE_SIZE_INDEX";

    // init
    private Activity activity = null;
    private View innerView = null;
    private ActionDelegate actionDelegate = null;
    /**
     * Must run before any other method that touches views, since every view field is null until
     * here. Because a non-null root is passed, View.inflate attaches the layout to outerView and
     * returns that container, so the lookups below search the whole container.
     */
    public AttachLayoutControllerPen initialize(@NonNull Activity activity, @NonNull ActionDelegate actionDelegate, @NonNull ViewGroup outerView) {
        this.activity = activity;
        this.actionDelegate = actionDelegate;
        innerView = View.inflate(this.activity, R.layout.re_attach_layout_pen, outerView);

        vUndo = innerView.findViewById(R.id.undo);
        vRedo = innerView.findViewById(R.id.redo);
        vDrawUseSwitch = innerView.findViewById(R.id.drawUseSwitch);
        vDrawModes = innerView.findViewById(R.id.drawModes);

        vColorsGroupWrapper = innerView.findViewById(R.id.colorsGroupWrapper);
        vPenColorsGroup = innerView.findViewById(R.id.penColors);
        vHPenColorsGroup = innerView.findViewById(R.id.hpenColors);

        vPenSizeFrame = innerView.findViewById(R.id.penSizeFrame);
        // The size controls are looked up inside the size frame rather than the whole container.
        vPenSizeMinus = vPenSizeFrame.findViewById(R.id.penSizeMinus);
        vPenSizePlus = vPenSizeFrame.findViewById(R.id.penSizePlus);
        vPenSizeVisual = vPenSizeFrame.findViewById(R.id.penSizeVisual);

        vPenEraseAll = innerView.findViewById(R.id.penEraseAll);

        // Runs last because setClickListeners dereferences every view field bound above.
        setClickListeners();

        return this;
    }

    /**
     * resume, pause and destroy have empty bodies, so calling them in any order has no effect.
     */
    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }

    // assist views
    private ImageButton vUndo, vRedo;
    private Switch vDrawUseSwitch;
    private RadioGroup vDrawModes;

    private ViewFlipper vColorsGroupWrapper;
    private RadioGroup vPenColorsGroup, vHPenColorsGroup;

    private View vPenSizeFrame;
    private ImageButton vPenSizeMinus, vPenSizePlus;
    private ImageView vPenSizeVisual;

    private Button vPenEraseAll;

    // vars
    private boolean isInitialPopupShown = false;
    /**
     * Index into PEN_SIZES; setPenSizeIndex keeps it within 0..PEN_SIZES.length-1, and 0 selects
     * 2.5f.
     */
    private int penSizeIndex = 0;

    private void setClickListeners() {
        // init
        setHasUndo(false);
        setHasRedo(false);
        // The color, size and erase-all areas stay hidden until drawModeChangeListener sees a mode
        // checked and shows the ones that mode needs.
        vColorsGroupWrapper.setVisibility(View.GONE);
        vPenSizeFrame.setVisibility(View.GONE);
        vPenEraseAll.setVisibility(View.GONE);

        vUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionDelegate.undo();
            }
        });
        vRedo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionDelegate.redo();
            }
        });

        vDrawUseSwitch.setOnCheckedChangeListener(drawUseSwitchChangeListener);

        vDrawModes.setOnCheckedChangeListener(drawModeChangeListener);

        vPenSizeMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pre-decrement changes the field before setPenSizeIndex clamps it, e.g. at index
                // 0 it becomes -1 and is clamped back to 0; the button is also disabled at 0 by
                // applyPenSizeVisualSize.
                setPenSizeIndex(--penSizeIndex);
            }
        });
        vPenSizePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the last index (5) this yields 6, which setPenSizeIndex clamps back to 5.
                setPenSizeIndex(++penSizeIndex);
            }
        });

        vPenEraseAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // eraseAll reaches the delegate only from the OK button; cancel, back or an
                // outside touch dismiss without a callback.
                CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
                customAlertDialog.setCancelable(true);
                customAlertDialog.setCanceledOnTouchOutside(true);
                customAlertDialog.setTitle(R.string.erase_all_draw);
                customAlertDialog.setMessage(R.string.erase_all_draw_guide);
                customAlertDialog.setPositiveButton(android.R.string.ok, new CustomAlertDialog.ButtonClickListener() {
                    @Override
                    public void buttonClick() {
                        actionDelegate.eraseAll();
                    }
                });
                customAlertDialog.setNegativeButton(android.R.string.cancel, null);
                customAlertDialog.show();
            }
        });

        // fillModeChagned has an empty body, so this call changes nothing.
        fillModeChagned();
    }

    // listeners
    private CompoundButton.OnCheckedChangeListener drawUseSwitchChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // While the popup flag is false, a toggle is accepted silently: no dialog appears and
            // the delegate is not told.
            if (!isInitialPopupShown) {
                return;
            }

            // The dialog cannot be dismissed by back or an outside touch, so the user must choose.
            // Change forwards the new value to the delegate. Cancel flips the switch back through
            // setDrawUseSwitch, which detaches this listener while reverting so the revert does
            // not reopen the dialog.
            CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
            customAlertDialog.setCancelable(false);
            customAlertDialog.setCanceledOnTouchOutside(false);
            customAlertDialog.setTitle(R.string.drawmode_change);
            customAlertDialog.setMessage(R.string.drawmode_change_guide);
            customAlertDialog.setPositiveButton(R.string.change, new CustomAlertDialog.ButtonClickListener() {
                @Override
                public void buttonClick() {
                    actionDelegate.drawUseSwitchChanged(isChecked);
                }
            });
            customAlertDialog.setNegativeButton(android.R.string.cancel, new CustomAlertDialog.ButtonClickListener() {
                @Override
                public void buttonClick() {
                    setDrawUseSwitch(!isChecked);
                }
            });
            customAlertDialog.show();
        }
    };
    /**
     * Reconfigures the panel for the checked mode: it attaches only the visible color group's
     * listener, selects a color, flips to that group, and shows either the size controls or the
     * erase-all button.
     */
    private RadioGroup.OnCheckedChangeListener drawModeChangeListener = new RadioGroup.OnCheckedChangeListener() {
        private int prevCheckedId = -1;

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            // Repeated reports of the same id are skipped. Starting at -1 lets the first real
            // selection through. A -1 report from a cleared group is recorded but matches no case
            // below.
            if (prevCheckedId == checkedId) {
                return;
            }
            prevCheckedId = checkedId;

            switch (checkedId) {
                case R.id.drawPenBtn: {
                    // Keeps the pen color already checked, or falls back to BLACK when none is
                    // checked.
                    PenColors pc = PenColors.getByButton(vPenColorsGroup.getCheckedRadioButtonId(), PenColors.DEF_PEN);
                    // Only the visible group's listener is attached, so checks made in the hidden
                    // group, e.g. by setPenColor, do not change the preview.
                    vPenColorsGroup.setOnCheckedChangeListener(penColorsChangeListener);
                    vHPenColorsGroup.setOnCheckedChangeListener(null);

                    // Checking an already-checked id does nothing in RadioGroup, so the check is
                    // cleared first. The clear reports -1, which resets the color listener's
                    // prevCheckedId and is then rejected because -1 maps to no color. The recheck
                    // then reports the real id and updates the preview.
                    if (vPenColorsGroup.getCheckedRadioButtonId() == pc.buttonResId()) {
                        vPenColorsGroup.clearCheck();
                    }
                    vPenColorsGroup.check(pc.buttonResId());

                    vColorsGroupWrapper.setVisibility(View.VISIBLE);
                    // Index 0 of the flipper holds the pen colors and index 1 the highlighter
                    // colors, matching the two branches.
                    vColorsGroupWrapper.setDisplayedChild(0);

                    vPenSizeFrame.setVisibility(View.VISIBLE);
                    vPenEraseAll.setVisibility(View.GONE);
                    break;
                }
                case R.id.drawHPenBtn: {
                    PenColors pc = PenColors.getByButton(vHPenColorsGroup.getCheckedRadioButtonId(), PenColors.DEF_HPEN);
                    vPenColorsGroup.setOnCheckedChangeListener(null);
                    vHPenColorsGroup.setOnCheckedChangeListener(hpenColorsChangeListener);

                    if (vHPenColorsGroup.getCheckedRadioButtonId() == pc.buttonResId()) {
                        vHPenColorsGroup.clearCheck();
                    }
                    vHPenColorsGroup.check(pc.buttonResId());

                    vColorsGroupWrapper.setVisibility(View.VISIBLE);
                    vColorsGroupWrapper.setDisplayedChild(1);

                    vPenSizeFrame.setVisibility(View.VISIBLE);
                    vPenEraseAll.setVisibility(View.GONE);
                    break;
                }
                // Eraser mode detaches both color listeners and shows erase-all in place of the
                // color and size controls.
                case R.id.drawEraseBtn: {
                    vPenColorsGroup.setOnCheckedChangeListener(null);
                    vHPenColorsGroup.setOnCheckedChangeListener(null);

                    vColorsGroupWrapper.setVisibility(View.GONE);

                    vPenSizeFrame.setVisibility(View.GONE);
                    vPenEraseAll.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
    };
    /**
     * Updates the size preview's image when a pen color is picked, but only while pen mode is
     * active.
     */
    private RadioGroup.OnCheckedChangeListener penColorsChangeListener = new RadioGroup.OnCheckedChangeListener() {
        private int prevCheckedId = -1;

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (prevCheckedId == checkedId) {
                return;
            }
            prevCheckedId = checkedId;

            // These guards drop reports that arrive outside pen mode, ids mapping to no color
            // (such as -1 from clearCheck), and colors belonging to the highlighter.
            if (getDrawMode() != DrawMode.PEN) {
                return;
            }
            PenColors pc = PenColors.getByButton(checkedId, null);
            if (pc == null) {
                return;
            }
            if (pc.drawMode() != DrawMode.PEN) {
                return;
            }

            applyPenSizeVisualColor(pc);
        }
    };
    /**
     * Mirror of penColorsChangeListener for the highlighter group, with each guard keyed to HPEN.
     */
    private RadioGroup.OnCheckedChangeListener hpenColorsChangeListener = new RadioGroup.OnCheckedChangeListener() {
        private int prevCheckedId = -1;

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (prevCheckedId == checkedId) {
                return;
            }
            prevCheckedId = checkedId;

            if (getDrawMode() != DrawMode.HPEN) {
                return;
            }
            PenColors pc = PenColors.getByButton(checkedId, null);
            if (pc == null) {
                return;
            }
            if (pc.drawMode() != DrawMode.HPEN) {
                return;
            }

            applyPenSizeVisualColor(pc);
        }
    };

    /**
     * Public hook with an empty body; the only call shown is from setClickListeners.
     */
    public void fillModeChagned() {
    }

    // saving
    public void saveInitialSetting(Bundle outState) {
        // Color comes from getPenColor, so in eraser mode the pen group's color is saved. Size is
        // the already-clamped index.
        outState.putBoolean(SAVED_INSTANCE_INITIAL_POPUP_SHOWN, getIsInitialPopupShown());
        outState.putInt(SAVED_INSTANCE_MODE_IID, getDrawMode().iid());
        outState.putInt(SAVED_INSTANCE_COLOR_IID, getPenColor().iid());
        outState.putInt(SAVED_INSTANCE_SIZE_INDEX, getPenSizeIndex());
    }

    // restore
    public void setInitialSetting(boolean drawUse, Bundle savedInstanceState) {
        // With no bundle the drawUse argument is ignored and the defaults turn drawing on.
        if (savedInstanceState == null) {
            setInitialSettingDefault();
        } else {
            setIsInitialPopupShown(savedInstanceState.getBoolean(SAVED_INSTANCE_INITIAL_POPUP_SHOWN, false));
            // Unknown ids fall back safely: DrawMode.get returns PEN, and PenColors.get returns
            // the default color for the restored mode.
            DrawMode dm = DrawMode.get(savedInstanceState.getInt(SAVED_INSTANCE_MODE_IID, DrawMode.DEF.iid()));
            setInitialSetting(drawUse, dm, PenColors.get(savedInstanceState.getInt(SAVED_INSTANCE_COLOR_IID, PenColors.DEF.iid()), dm), savedInstanceState.getInt(SAVED_INSTANCE_SIZE_INDEX, 0));
        }
    }

    // set default
    public AttachLayoutControllerPen setInitialSettingDefault() {
        // Reuses the current penSizeIndex, which is 0 on a fresh controller.
        return setInitialSetting(true, DrawMode.DEF, PenColors.DEF, penSizeIndex);
    }

    // set custom
    public AttachLayoutControllerPen setInitialSetting(boolean drawUse, DrawMode drawMode, PenColors color, int penSizeIndex) {
        // Order matters. The switch is set without a dialog, and the color is checked before the
        // mode so the mode listener finds it. Trace: restoring HPEN, H_PINK, 3 checks H_PINK while
        // its group's listener may be detached, sets index 3, then checking HPEN fires
        // drawModeChangeListener, which finds H_PINK and clears and rechecks it to set the
        // preview.
        setDrawUseSwitch(drawUse);
        setPenColor(color);
        setPenSizeIndex(penSizeIndex);
        setDrawMode(drawMode);
        return this;
    }

    public boolean getIsInitialPopupShown() {
        return isInitialPopupShown;
    }

    public AttachLayoutControllerPen setIsInitialPopupShown(boolean initialPopupShown) {
        isInitialPopupShown = initialPopupShown;
        return this;
    }

    public AttachLayoutControllerPen setHasUndo(final boolean has) {
        // Posting defers setEnabled until the button's queue runs, so the button state lags the
        // call.
        vUndo.post(new Runnable() {
            @Override
            public void run() {
                vUndo.setEnabled(has);
            }
        });

        return this;
    }

    public AttachLayoutControllerPen setHasRedo(final boolean has) {
        vRedo.post(new Runnable() {
            @Override
            public void run() {
                vRedo.setEnabled(has);
            }
        });

        return this;
    }

    public AttachLayoutControllerPen setDrawUseSwitch(boolean drawUse) {
        // The listener is detached for the programmatic change, so no dialog or delegate call
        // follows, then reattached.
        vDrawUseSwitch.setOnCheckedChangeListener(null);
        vDrawUseSwitch.setChecked(drawUse);
        vDrawUseSwitch.setOnCheckedChangeListener(drawUseSwitchChangeListener);
        return this;
    }

    public DrawMode getDrawMode() {
        // Returns PEN when no mode is checked, because getByButton falls back to DEF for -1.
        return DrawMode.getByButton(vDrawModes.getCheckedRadioButtonId());
    }

    public AttachLayoutControllerPen setDrawMode(@NonNull DrawMode drawMode) {
        // Checking a different id fires drawModeChangeListener; checking the current id does
        // nothing.
        vDrawModes.check(drawMode.buttonResId());
        return this;
    }

    public PenColors getPenColor() {
        PenColors pc;
        // Every mode other than HPEN, eraser included, reads the pen group and falls back to
        // BLACK.
        switch (getDrawMode()) {
            case HPEN: {
                pc = PenColors.getByButton(vHPenColorsGroup.getCheckedRadioButtonId(), PenColors.DEF_HPEN);
                break;
            }
            default: {
                pc = PenColors.getByButton(vPenColorsGroup.getCheckedRadioButtonId(), PenColors.DEF_PEN);
            }
        }
        return pc;
    }

    public AttachLayoutControllerPen setPenColor(PenColors color) {
        if (color == null) {
            return this;
        }

        // Each color is checked in its own mode's group. The switch has no ERASE case because no
        // color belongs to eraser mode.
        switch (color.drawMode()) {
            case PEN: {
                vPenColorsGroup.check(color.buttonResId());
                break;
            }
            case HPEN: {
                vHPenColorsGroup.check(color.buttonResId());
                break;
            }
        }
        return this;
    }

    public int getPenSizeIndex() {
        return penSizeIndex;
    }

    /**
     * Clamps the field before indexing, e.g. index 3 gives 20f and index 9 is pulled down to 5,
     * giving 40f.
     */
    public float getPenSize() {
        if (penSizeIndex < 0) {
            penSizeIndex = 0;
        }
        if (penSizeIndex >= PEN_SIZES.length) {
            penSizeIndex = PEN_SIZES.length - 1;
        }
        return PEN_SIZES[penSizeIndex];
    }

    public AttachLayoutControllerPen setPenSizeIndex(int penSizeIndex) {
        this.penSizeIndex = penSizeIndex;
        if (this.penSizeIndex < 0) {
            this.penSizeIndex = 0;
        }
        if (this.penSizeIndex >= PEN_SIZES.length) {
            this.penSizeIndex = PEN_SIZES.length - 1;
        }
        applyPenSizeVisualSize();
        return this;
    }

    private void applyPenSizeVisualSize() {
        // Skips work when called before initialize has bound the views.
        if (vPenSizeFrame == null) {
            return;
        }

        // The preview scale grows linearly with the index: index 0 gives 1/6, about 0.17, and
        // index 5 gives 1.0. The ends of the range disable the matching minus or plus button.
        float size = (float) (penSizeIndex + 1) / (float) PEN_SIZES.length;
        ViewCompat.setScaleX(vPenSizeVisual, size);
        ViewCompat.setScaleY(vPenSizeVisual, size);
        vPenSizeMinus.setEnabled(penSizeIndex > 0);
        vPenSizePlus.setEnabled(penSizeIndex < PEN_SIZES.length - 1);
    }

    private void applyPenSizeVisualColor(PenColors pc) {
        if (pc == null) {
            return;
        }

        if (vPenSizeFrame == null) {
            return;
        }

        // Swaps only the preview image; the preview's scale stays as set by
        // applyPenSizeVisualSize.
        vPenSizeVisual.setImageResource(pc.visualDrawableResId());
    }

    // enums

    public enum DrawMode {
        PEN(0),     //드로잉 모드
        HPEN(1),     // 형광 모드
        ERASE(2);    // 지우개 모드

        /**
         * Stable id written to and read from the saved bundle, kept apart from ordinal order.
         */
        private int iid;
        public static final DrawMode DEF = PEN;

        DrawMode(int iid) {
            this.iid = iid;
        }

        public int iid() {
            return iid;
        }

        /**
         * Maps each mode to its radio button in the mode group; -1 is unreachable for the three
         * constants.
         */
        public int buttonResId() {
            switch (this) {
                case PEN:
                    return R.id.drawPenBtn;
                case HPEN:
                    return R.id.drawHPenBtn;
                case ERASE:
                    return R.id.drawEraseBtn;
                default:
                    return -1;
            }
        }

        /**
         * Linear search by saved id; an unknown id returns PEN.
         */
        public static DrawMode get(int iid) {
            for (DrawMode item : DrawMode.values()) {
                if (item.iid() == iid) {
                    return item;
                }
            }
            return DEF;
        }

        /**
         * Linear search by button id; -1 or an unknown id returns PEN.
         */
        public static DrawMode getByButton(int resId) {
            for (DrawMode item : DrawMode.values()) {
                if (item.buttonResId() == resId) {
                    return item;
                }
            }
            return DEF;
        }
    }

    /**
     * Each color belongs to exactly one mode. Pen colors use ids 11–15 and highlighter colors use
     * 21–25, and those ids are what gets saved.
     */
    public enum PenColors {
        BLACK(11, DrawMode.PEN, Color.BLACK),
        BLUE(12, DrawMode.PEN, Color.BLUE),
        GREEN(13, DrawMode.PEN, Color.GREEN),
        RED(14, DrawMode.PEN, Color.RED),
        WHITE(15, DrawMode.PEN, Color.WHITE),
        H_GREEN (21, DrawMode.HPEN, 0xb000de01),
        H_BLUE (22, DrawMode.HPEN, 0xb000deff),
        H_PINK (23, DrawMode.HPEN, 0xb0ff52f1),
        H_LEMON (24, DrawMode.HPEN, 0xb0eaff00),
        H_YELLOW (25, DrawMode.HPEN, 0xb0ffa800);

        /**
         * iid, drawMode and color are set once in the constructor and only read afterward.
         */
        private int iid;
        private DrawMode drawMode;
        private int color;
        /**
         * DEF_PEN and DEF_HPEN are the per-mode fallbacks used by get and by the mode and color
         * listeners.
         */
        public static final PenColors DEF_PEN = BLACK;
        public static final PenColors DEF_HPEN = H_GREEN;
        public static final PenColors DEF = DEF_PEN;

        PenColors(int iid, DrawMode drawMode, int color) {
            this.iid = iid;
            this.drawMode = drawMode;
            this.color = color;
        }

        public int iid() {
            return iid;
        }

        public DrawMode drawMode() {
            return drawMode;
        }

        public int color() {
            return color;
        }

        /**
         * Maps each color to its radio button; pen colors map into the pen group and H_ colors
         * into the highlighter group.
         */
        public int buttonResId() {
            switch (this) {
                case BLACK:
                    return R.id.penColorBlack;
                case BLUE:
                    return R.id.penColorBlue;
                case GREEN:
                    return R.id.penColorGreen;
                case RED:
                    return R.id.penColorRed;
                case WHITE:
                    return R.id.penColorWhite;
                case H_GREEN:
                    return R.id.hpenColorGreen;
                case H_BLUE:
                    return R.id.hpenColorBlue;
                case H_PINK:
                    return R.id.hpenColorPink;
                case H_LEMON:
                    return R.id.hpenColorLemon;
                case H_YELLOW:
                    return R.id.hpenColorYellow;
                default:
                    return -1;
            }
        }

        /**
         * Drawable shown in the size preview for each color.
         */
        public int visualDrawableResId() {
            switch (this) {
                case BLACK:
                    return R.drawable.pdf_color_black_off;
                case BLUE:
                    return R.drawable.pdf_color_blue_off;
                case GREEN:
                    return R.drawable.pdf_color_green_off;
                case RED:
                    return R.drawable.pdf_color_red_off;
                case WHITE:
                    return R.drawable.pdf_color_white_off;
                case H_GREEN:
                    return R.drawable.h_color_green;
                case H_BLUE:
                    return R.drawable.h_color_bule;
                case H_PINK:
                    return R.drawable.h_color_pink;
                case H_LEMON:
                    return R.drawable.h_color_lemon;
                case H_YELLOW:
                    return R.drawable.h_color_yellow;
                default:
                    return -1;
            }
        }

        /**
         * Falls back by mode when the saved id is unknown; eraser mode falls back to BLACK.
         */
        public static PenColors get(int iid, @NonNull DrawMode dm) {
            for (PenColors item : PenColors.values()) {
                if (item.iid() == iid) {
                    return item;
                }
            }
            switch (dm) {
                case PEN:
                    return DEF_PEN;
                case HPEN:
                    return DEF_HPEN;
                default:
                    return DEF;
            }
        }

        /**
         * The def argument may be null, and the color listeners pass null and then check the
         * result.
         */
        public static PenColors getByButton(int resId, PenColors def) {
            for (PenColors item : PenColors.values()) {
                if (item.buttonResId() == resId) {
                    return item;
                }
            }
            return def;
        }
    }

    /**
     * Outbound actions from the panel. Undo, redo and erase-all come from buttons, and
     * drawUseSwitchChanged comes only after the user confirms the switch dialog.
     */
    public interface ActionDelegate {
        void undo();
        void redo();
        void drawUseSwitchChanged(boolean isChecked);
        void eraseAll();


        @NonNull FormFillMode giveMeFillMode();
    }
}
