import java.io.IOException;

import javax.microedition.lcdui.Image;

public class AssetLoader {

    // images lie at the jar root; a bare name is a PNG
    public Image loadImage(String name) {
        String path = name.startsWith("/") ? name : "/" + name;
        if (name.indexOf('.') == -1) {
            path = path + ".png";
        }

        try {
            return Image.createImage(path);
        } catch (IOException e) {
            System.out.println("missing image " + path);
            return null;
        }
    }
}
