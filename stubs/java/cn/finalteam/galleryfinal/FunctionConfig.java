// Stand-in for GalleryFinal's (photo picker library) per-call options: how many photos, and the crop.
package cn.finalteam.galleryfinal;

public class FunctionConfig {
    int maxSize = 1, cropWidth, cropHeight;
    boolean enableCrop, cropSquare, forceCrop;

    public static class Builder {
        private final FunctionConfig config = new FunctionConfig();

        public Builder setMutiSelectMaxSize(int max) { config.maxSize = max; return this; }
        public Builder setEnableCrop(boolean enable) { config.enableCrop = enable; return this; }
        public Builder setCropSquare(boolean square) { config.cropSquare = square; return this; }
        public Builder setForceCrop(boolean force) { config.forceCrop = force; return this; }
        public Builder setCropWidth(int width) { config.cropWidth = width; return this; }
        public Builder setCropHeight(int height) { config.cropHeight = height; return this; }
        public FunctionConfig build() { return config; }
    }
}
