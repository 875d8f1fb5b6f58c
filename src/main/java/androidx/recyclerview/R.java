package androidx.recyclerview;

public final class R {

    public static final class dimen {
    }

    public static final class id {
    }

    public static final class attr {
    }

    public static final class styleable {
        public static final int[] a = {16842948, 16842987, 16842993, 2130968753, 2130968754, 2130968755, 2130968756, 2130968757, 2130968864, 2130968975, 2130969023, 2130969029};
    }
}
