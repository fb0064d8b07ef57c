/*
 * A mutable width/height pair with chained setters that other helpers use for sizes. Every
 * mutator, including init, set, add, multiply and swap, goes through setWidth/setHeight. After
 * lock() all of them silently do nothing and just return this. Any value below 1, including
 * negatives, counts as zero.
 */
package net.fenvedex.eform.re.util;

public class JSize {
    private int width;
    private int height;
    private boolean isLock = false;

    public JSize init() {
        return setWidth(0).setHeight(0);
    }

    public JSize lock() {
        isLock = true;
        return this;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isZeroWidth() {
        return width < 1;
    }

    public boolean isZeroHeight() {
        return height < 1;
    }

    public boolean isZero() {
        return isZeroWidth() || isZeroHeight();
    }

    /**
     * init runs first, so a null argument leaves 0x0, unless the object is locked.
     */
    public JSize set(JSize jSize) {
        init();
        if (jSize != null) {
            setWidth(jSize.width).setHeight(jSize.height);
        }
        return this;
    }

    public JSize setWidth(int width) {
        if (!isLock) {
            this.width = width;
        }
        return this;
    }

    public JSize setHeight(int height) {
        if (!isLock) {
            this.height = height;
        }
        return this;
    }

    public JSize addWidth(int value) {
        return setWidth(width + value);
    }

    public JSize addHeight(int value) {
        return setHeight(height + value);
    }

    public JSize add(int value) {
        return addWidth(value).addHeight(value);
    }

    /**
     * The float product is cast back to int and truncated toward zero, e.g. width 101 * 0.5
     * becomes 50.
     */
    public JSize multiplyWidth(float scale) {
        return setWidth((int) (width * scale));
    }

    public JSize multiplyHeight(float scale) {
        return setHeight((int) (height * scale));
    }

    public JSize multiply(float scale) {
        return multiplyWidth(scale).multiplyHeight(scale);
    }

    /**
     * Both values are read before either setter runs, because setting width first would otherwise
     * lose the old width.
     */
    public JSize swap() {
        int previousWidth = width;
        int previousHeight = height;
        return setWidth(previousHeight).setHeight(previousWidth);
    }

    @Override
    public String toString() {
        return String.format("%s {width:%d, height:%d}%s", this.getClass().getSimpleName(), width, height,
                (isLock ? " is locked" : ""));
    }

    /**
     * Only width and height are compared; the lock flag is ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (obj instanceof JSize == false)
            return false;
        JSize target = (JSize) obj;
        return width == target.width && height == target.height;
    }
}
