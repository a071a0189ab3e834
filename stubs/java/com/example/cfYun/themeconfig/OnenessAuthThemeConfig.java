/*
 * Stand-in for the one-click login SDK (com.example.cfYun): the auth page's theme. The stand-in
 * shows no auth page, so the builder takes the settings and keeps none of them.
 */
package com.example.cfYun.themeconfig;

import com.example.cfYun.utils.AuthThemListener;

public class OnenessAuthThemeConfig {

    public static class Builder {
        public Builder setAuthBGImgPath(String path) { return this; }
        public Builder setStatusBar(int color) { return this; }
        public Builder setReturnStyle(String image, int width, int height, int offsetX) { return this; }
        public Builder setNavText(String text) { return this; }
        public Builder setNavHeight(int height) { return this; }
        public Builder setNavTextSize(int size) { return this; }
        public Builder setNavTextColor(int color) { return this; }
        public Builder setLogoStyle(String image, int width, int height, int offsetY, int offsetX, int offsetYB) { return this; }
        public Builder setSloganView(int color, int size, int offsetX, int offsetY) { return this; }
        public Builder setNumberColor(int color) { return this; }
        public Builder setNumberSize(int size) { return this; }
        public Builder setNumberOffsetX(int offsetX) { return this; }
        public Builder setNumberThickness(boolean bold) { return this; }
        public Builder setNumFieldOffsetY(int offsetY) { return this; }
        public Builder setLogBtnImgPath(String image) { return this; }
        public Builder setLogBtnText(String text, int color, int size) { return this; }
        public Builder setLogBtnOffsetY(int offsetY) { return this; }
        public Builder setLogBtnMarginLeftRight(int left, int right) { return this; }
        public Builder setLogBtnWeightHeight(int height) { return this; }
        public Builder setCheckBoxImgPath(String checked, String unchecked, int width, int height) { return this; }
        public Builder setPrivacyStateSelect(boolean selected) { return this; }
        public Builder setPrivacyBookSymbol(boolean symbol) { return this; }
        public Builder setPrivacyTextBefore(String text) { return this; }
        public Builder setPrivacyTextAndUrl1(String text, String url) { return this; }
        public Builder setPrivacyTextAndUrl2(String text, String url) { return this; }
        public Builder setPrivacyTextAfter(String text) { return this; }
        public Builder setPrivacySplit(String first, String last) { return this; }
        public Builder setPrivacyText(int size, int color, int linkColor) { return this; }
        public Builder setPrivacyMargin(int left, int right) { return this; }
        public Builder setPrivacyOffsetY_B(int offsetY) { return this; }
        public Builder setPrivacyOffsetY(int offsetY) { return this; }
        public Builder setAuthThemListener(AuthThemListener listener) { return this; }

        public OnenessAuthThemeConfig build() {
            return new OnenessAuthThemeConfig();
        }
    }
}
