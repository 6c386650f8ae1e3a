package com.telnoro.progressbutton;

public final class R {

    private R() {
	// hiding constructor
    }

    public static final class attr {

	public static final int animating = 0x7f02002a;
	public static final int animationDelay = 0x7f02002b;
	public static final int animationSpeed = 0x7f02002c;
	public static final int animationStripWidth = 0x7f02002d;
	public static final int circleColor = 0x7f02004c;
	public static final int innerSize = 0x7f02009e;
	public static final int max = 0x7f0200bb;
	public static final int pinned = 0x7f0200cc;
	public static final int pinnedDrawable = 0x7f0200cd;
	public static final int progress = 0x7f0200d2;
	public static final int progressButtonStyle = 0x7f0200d5;
	public static final int progressColor = 0x7f0200d6;
	public static final int shadowDrawable = 0x7f0200ea;
	public static final int unpinnedDrawable = 0x7f02012c;

	private attr() {
	    // hiding constructor
	}
    }

    public static final class color {

	public static final int progress_default_circle_color = 0x7f04006e;
	public static final int progress_default_progress_color = 0x7f04006f;

	private color() {
	    // hiding constructor
	}
    }

    public static final class dimen {

	public static final int progress_inner_size = 0x7f05008d;

	private dimen() {
	    // hiding constructor
	}
    }

    public static final class drawable {

	public static final int pin_progress_pinned = 0x7f0600b1;
	public static final int pin_progress_shadow = 0x7f0600b2;
	public static final int pin_progress_unpinned = 0x7f0600b3;

	private drawable() {
	    // hiding constructor
	}
    }

    public static final class string {
	public static final int app_name = 0x7f0c001c;

	private string() {
	    // hiding constructor
	}
    }

    public static final class style {

	public static final int ProgressButton = 0x7f0d00c7;
	public static final int ProgressButton_Pin = 0x7f0d00c8;
	public static final int ProgressButton_Pin_Compat = 0x7f0d00c9;

	private style() {
	    // hiding constructor
	}
    }

    public static final class styleable {

	public static final int[] ProgressButton = { 0x10100d4, 0x10100da,
	        0x10100e5, 0x7f02002a, 0x7f02002b, 0x7f02002c, 0x7f02002d,
	        0x7f02004c, 0x7f02009e, 0x7f0200bb, 0x7f0200cc, 0x7f0200cd,
	        0x7f0200d2, 0x7f0200d6, 0x7f0200ea, 0x7f02012c, };
	public static final int ProgressButton_android_background = 0;
	public static final int ProgressButton_android_clickable = 2;
	public static final int ProgressButton_android_focusable = 1;
	public static final int ProgressButton_animating = 3;
	public static final int ProgressButton_animationDelay = 4;
	public static final int ProgressButton_animationSpeed = 5;
	public static final int ProgressButton_animationStripWidth = 6;
	public static final int ProgressButton_circleColor = 7;
	public static final int ProgressButton_innerSize = 8;
	public static final int ProgressButton_max = 9;
	public static final int ProgressButton_pinned = 10;
	public static final int ProgressButton_pinnedDrawable = 11;
	public static final int ProgressButton_progress = 12;
	public static final int ProgressButton_progressColor = 13;
	public static final int ProgressButton_shadowDrawable = 14;
	public static final int ProgressButton_unpinnedDrawable = 15;

	private styleable() {
	    // hiding constructor
	}
    }

}
