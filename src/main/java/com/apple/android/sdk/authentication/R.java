package com.apple.android.sdk.authentication;

public final class R {

    private R() {
    }

    /**
     *  Custom attribute ids
     */
    public static final class attr {
        private attr() {
        }

        /**
         * Custom font to apply to text.
         */
        public static int customFont = 0x7f030121;

        /**
         * Kerning factor to apply to text displayed.
         */
        public static int kerning = 0x7f030209;

        /**
         * Minimum text size.
         */
        public static int minTextSize = 0x7f0302a6;
    }

    /**
     *  Color resource ids
     */
    public static final class color {
        private color() {
        }

        /**
         * Black color.
         */
        public static int black = 0x7f050021;

        /**
         * The primary color used in the app.
         */
        public static int color_primary = 0x7f050031;

        /**
         * The accent color used in the app.
         */
        public static int primary_accent_50 = 0x7f05023e;

        /**
         * The system gray color.
         */
        public static int system_gray = 0x7f050254;

        /**
         * White with 25% alpha.
         */
        public static int white_alpha_25 = 0x7f05025c;

        /**
         * White with 70% alpha.
         */
        public static int white_alpha_70 = 0x7f05025d;
    }

    /**
     *  Dimension resource ids
     */
    public static final class dimen {
        private dimen() {
        }

        /**
         * Default padding of the app.
         */
        public static int default_padding = 0x7f060060;

        /**
         * Height of the logo.
         */
        public static int logo_ht = 0x7f0600a0;

        /**
         * Regular text size
         */
        public static int text_regular = 0x7f060246;

        /**
         * Subhead text size
         */
        public static int text_subhead = 0x7f060247;
    }

    /**
     *  Drawable resource ids
     */
    public static final class drawable {

        private drawable() {
        }

        /**
         * The Apple Music app icon.
         */
        public static int applemusic_appicon = 0x7f070056;

        /**
         * The Apple Music logo.
         */
        public static int applemusic_logo = 0x7f070057;

        /**
         * Arrows drawable.
         */
        public static int arrows = 0x7f070058;

        /**
         * Background drawable for the button.
         */
        public static int button_a_background = 0x7f070063;

        /**
         * Color state for the text of the button.
         */
        public static int button_a_text_color = 0x7f070064;

        /**
         * Drawable resource for the close button.
         */
        public static int ic_close = 0x7f070071;

        /**
         * Background drawable for the app icon.
         */
        public static int ic_launcher_background = 0x7f070073;

        /**
         * Foreground drawable for the app icon.
         */
        public static int ic_launcher_foreground = 0x7f070074;
    }

    /**
     * View element ids.
     */
    public static final class id {

        private id() {
        }

        /**
         * First line of access request text
         */
        public static int access_request_text1 = 0x7f08000f;

        /**
         * Second line of access request text
         */
        public static int access_request_text2 = 0x7f080010;

        /**
         * The app logo view.
         */
        public static int app_logo = 0x7f080052;

        /**
         * Apple Music logo view.
         */
        public static int applemusiclogo = 0x7f080053;

        /**
         * Arrows view
         */
        public static int arrows = 0x7f080055;

        public static int btn1 = 0x7f080065;

        /**
         * Close button view id.
         */
        public static int close_button = 0x7f08007d;

        public static int logo_layout = 0x7f0800f5;

        public static int logo = 0x7f0800f4;

        /**
         * Scroll view.
         */
        public static int scroll_view = 0x7f080168;

        /**
         * The sign-in toolbar view.
         */
        public static int signin_toolbar = 0x7f08017b;
    }

    /**
     * Layout resource ids.
     */
    public static final class layout {
        private layout() {
        }

        /**
         * Layout for the approve access view.
         */
        public static int activity_approve_access = 0x7f0b001c;
    }

    /**
     * All string resource ids. Use with getString(int id);
     */
    public static final class string {
        private string() {
        }

        /**
         * Main text string for the approve access screen
         */
        public static int approve_access_main = 0x7f0d0020;

        /**
         * Sub text string for the approve access screen
         */
        public static int approve_access_sub = 0x7f0d0021;

        /**
         * Text string for button continue action
         */
        public static int btn_continue = 0x7f0d0024;

        /**
         * Text string for button Install action
         */
        public static int btn_install = 0x7f0d0025;

        /**
         * Text string for button Update action
         */
        public static int btn_update = 0x7f0d0026;
    }

    /**
     * All style resource ids
     */
    public static final class style {
        private style() {
        }

        /**
         * Text style for body
         */
        public static int Body = 0x7f0e010d;

        /**
         * Button style
         */
        public static int ButtonAStyle = 0x7f0e010e;

        /**
         * Text style for callout
         */
        public static int Callout = 0x7f0e010f;

        /**
         * Theme for MusicKit authentication
         */
        public static int MusicKitAuthTheme = 0x7f0e012b;

        /**
         * Style for Roboto font
         */
        public static int Roboto = 0x7f0e013a;

        /**
         * Text style for Title 2 text
         */
        public static int Title2 = 0x7f0e02d0;
    }

    /**
     * Styleable attributes
     */
    public static final class styleable {
        private styleable() {
        }

        /**
         * Attributes that can be used with a CustomTextView.
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #CustomTextView_customFont com.apple.android.sdk.authentication:customFont}</code></td><td></td></tr>
         * <tr><td><code>{@link #CustomTextView_kerning com.apple.android.sdk.authentication:kerning}</code></td><td></td></tr>
         * <tr><td><code>{@link #CustomTextView_minTextSize com.apple.android.sdk.authentication:minTextSize}</code></td><td></td></tr>
         * </table>
         * @see #CustomTextView_customFont
         * @see #CustomTextView_kerning
         * @see #CustomTextView_minTextSize
         */
        public static int[] CustomTextView = {
                0x7f030121, 0x7f030209, 0x7f0302a6
        };

        /**
         * <p>This symbol is the offset where the {@link com.apple.android.sdk.authentication.R.attr#customFont}
         * attribute's value can be found in the {@link #CustomTextView} array.
         *
         * <p>Attribute name: customFont
         */
        public static int CustomTextView_customFont = 0;

        /**
         * <p>This symbol is the offset where the {@link com.apple.android.sdk.authentication.R.attr#kerning}
         * attribute's value can be found in the {@link #CustomTextView} array.
         *
         * <p>Attribute name: kerning
         */
        public static int CustomTextView_kerning = 1;

        /**
         * <p>This symbol is the offset where the {@link com.apple.android.sdk.authentication.R.attr#minTextSize}
         * attribute's value can be found in the {@link #CustomTextView} array.
         *
         * <p>Attribute name: minTextSize
         */
        public static int CustomTextView_minTextSize = 2;
    }
}
