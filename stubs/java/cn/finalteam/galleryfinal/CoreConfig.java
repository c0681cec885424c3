// Stand-in for GalleryFinal's (photo picker library) global setup: the context, image loader, theme and default options.
package cn.finalteam.galleryfinal;

import android.content.Context;

public class CoreConfig {
    Context context;
    ImageLoader imageLoader;
    ThemeConfig theme;
    FunctionConfig functionConfig;
    boolean noAnimation;

    public static class Builder {
        private final CoreConfig config = new CoreConfig();

        public Builder(Context context, ImageLoader imageLoader, ThemeConfig theme) {
            config.context = context.getApplicationContext();
            config.imageLoader = imageLoader;
            config.theme = theme;
        }

        public Builder setFunctionConfig(FunctionConfig functionConfig) { config.functionConfig = functionConfig; return this; }
        public Builder setNoAnimcation(boolean noAnimation) { config.noAnimation = noAnimation; return this; }
        public CoreConfig build() { return config; }
    }
}
