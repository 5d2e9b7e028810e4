// Stand-in for chatkit (com.stfalcon.chatkit), which no registry serves: loads a message image.
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(ImageView imageView, String url);
}
