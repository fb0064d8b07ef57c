package net.fenvedex.eform.re.util;

import android.support.annotation.NonNull;

/**
 * Resize rules mapping a source size and a target size to an output size. The constructor flags
 * are, in order: accepted zero width, accepted zero height, whether enlarging is allowed, and
 * whether the caller must crop the overflow.
 */
public enum JResizePolicy {
    /**
     * SRC leaves the initial source size unchanged because the switch has no case for it.
     */
    SRC(true, true, true, false),
    /** dest 크기 그대로 사용함. */
    DST(false, false, true, false),
    /** dest width에 맞춰 비율대로 크기 변경. */
    W(false, true, true, false),
    /** dest width에 맞춰 비율대로 크기 변경. 확대는 하지 않음. */
    W_NO_STRETCH(false, true, false, false),
    /** dest height에 맞춰 비율대로 크기 변경. */
    H(true, false, true, false),
    /** dest height에 맞춰 비율대로 크기 변경. 확대는 하지 않음. */
    H_NO_STRETCH(true, false, false, false),
    /** src size에서 dest / src 값이 낮은쪽으로 맞춰서 크기 변경. */
    WH_MIN(false, false, true, false),
    /** src size에서 dest / src 값이 낮은쪽으로 맞춰서 크기 변경. 확대는 하지 않음. */
    WH_MIN_NO_STRETCH(false, false, false, false),
    /** src size에서 dest / src 값이 높은쪽으로 맞춰서 크기 변경. */
    WH_MAX(false, false, true, false),
    /** src size에서 dest / src 값이 높은쪽으로 맞춰서 크기 변경. 확대는 하지 않음. */
    WH_MAX_NO_STRETCH(false, false, false, false),
    /** src size에서 dest / src 값이 높은쪽으로 맞춰서 크기 변경. 넘치는 영역 crop 필요. */
    WH_MAX_N_CROP(false, false, true, true);

    private boolean acceptZeroWidth;
    private boolean acceptZeroHeight;
    private boolean needStretch;
    private boolean needCrop;

    JResizePolicy(boolean acceptZeroWidth, boolean acceptZeroHeight, boolean needStretch, boolean needCrop) {
        this.acceptZeroWidth = acceptZeroWidth;
        this.acceptZeroHeight = acceptZeroHeight;
        this.needStretch = needStretch;
        this.needCrop = needCrop;
    }

    public boolean acceptZeroWidth() {
        return acceptZeroWidth;
    }

    public boolean acceptZeroHeight() {
        return acceptZeroHeight;
    }

    public boolean needStretch() {
        return needStretch;
    }

    public boolean needCrop() {
        return needCrop;
    }

    public boolean verify(@NonNull JSize size) {
        return verify(size.getWidth(), size.getHeight());
    }

    /**
     * calculate() passes the dest size here, so it checks the target size.
     */
    public boolean verify(int width, int height) {
        if (acceptZeroWidth == false && width < 1)
            return false;
        if (acceptZeroHeight == false && height < 1)
            return false;
        return true;
    }

    public JSize calculate(int srcWidth, int srcHeight, int destWidth, int destHeight) {
        return calculate(new JSize().setWidth(srcWidth).setHeight(srcHeight), new JSize().setWidth(destWidth).setHeight(destHeight));
    }

    public JSize calculate(@NonNull JSize src, @NonNull JSize dest) {
        JSize result = new JSize();
        // An invalid target yields a 0x0 size, which isZero() reports.
        if (verify(dest) == false)
            return result;
        // init size
        if (!src.isZeroWidth()) {
            result.setWidth(src.getWidth());
        }
        if (!src.isZeroHeight()) {
            result.setHeight(src.getHeight());
        }
        float scale = 1f;
        // apply policy
        switch (this) {
            case DST:
                result.setWidth(dest.getWidth()).setHeight(dest.getHeight());
                break;
            case W:
            case W_NO_STRETCH:
                if (!src.isZeroWidth()) {
                    scale = dest.getWidth() / (float) src.getWidth();
                    // With stretching disabled, only down-scaling happens. For a 200 px source and
                    // a 400 px target, the scale is 2, so the 200 px size is kept.
                    if (scale < 1F || needStretch) {
                        result.setWidth(dest.getWidth()).multiplyHeight(scale);
                        // dest width / src width 가 1보다 작거나 stretch 허용이면 크기 변경, 아니면 원본 이미지 사이즈 그대로 사용
                    }
                }
                break;
            case H:
            case H_NO_STRETCH:
                if (!src.isZeroHeight()) {
                    scale = dest.getHeight() / (float) src.getHeight();
                    if (scale < 1F || needStretch) {
                        result.multiplyWidth(scale).setHeight(dest.getHeight());
                        // dest height / src height 가 1보다 작거나 stretch 허용이면 크기 변경, 아니면 원본 이미지 사이즈 그대로 사용
                    }
                }
                break;
            case WH_MIN:
            case WH_MIN_NO_STRETCH:
                if (!src.isZero()) {
                    // The smaller ratio fits the whole image inside dest. For a 400x200 source and
                    // a 100x100 target, the scale is 0.25, giving 100x50.
                    scale = Math.min(dest.getWidth() / (float) src.getWidth(), dest.getHeight() / (float) src.getHeight());
                    if (scale < 1F || needStretch) {
                        result.multiply(scale);
                        // 가로와 세로 중 가장 작은 scale 값으로 수정해 조건 확인
                        // 1보다 작거나 stretch 허용이면 크기 변경, 아니면 원본 이미지 사이즈 그대로 사용
                    }
                }
                break;
            case WH_MAX:
            case WH_MAX_NO_STRETCH:
            case WH_MAX_N_CROP:
                if (!src.isZero()) {
                    // The larger ratio fills dest and may overflow it. For a 400x200 source and a
                    // 100x100 target, the scale is 0.5, giving 200x100. WH_MAX_N_CROP leaves that
                    // overflow for the caller to crop.
                    scale = Math.max(dest.getWidth() / (float) src.getWidth(), dest.getHeight() / (float) src.getHeight());
                    if (scale < 1F || needStretch) {
                        result.multiply(scale);
                        // 가로와 세로 중 가장 큰 scale 값으로 수정해 조건 확인
                        // 1보다 작거나 stretch 허용이면 크기 변경, 아니면 원본 이미지 사이즈 그대로 사용
                    }
                }
                break;
        }
        return result;
    }
}
