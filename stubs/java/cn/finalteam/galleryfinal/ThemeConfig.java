// Stand-in for GalleryFinal's (photo picker library) theme colours. The stand-in picker uses the system's
// own screens, so the colours are only kept.
package cn.finalteam.galleryfinal;

public class ThemeConfig {
    int titleBarBgColor, fabNormalColor, fabPressedColor, checkSelectedColor;

    public static class Builder {
        private final ThemeConfig theme = new ThemeConfig();

        public Builder setTitleBarBgColor(int color) { theme.titleBarBgColor = color; return this; }
        public Builder setFabNornalColor(int color) { theme.fabNormalColor = color; return this; }
        public Builder setFabPressedColor(int color) { theme.fabPressedColor = color; return this; }
        public Builder setCheckSelectedColor(int color) { theme.checkSelectedColor = color; return this; }
        public ThemeConfig build() { return theme; }
    }
}
