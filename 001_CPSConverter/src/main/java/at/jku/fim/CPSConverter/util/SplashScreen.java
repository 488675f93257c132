/*
 * Shows a borderless window, centred on the screen, holding an image loaded from a classpath
 * resource for up to delay seconds. A mouse press, click or release closes it early. showWindow
 * blocks while it polls in 100 ms steps, so run lets it execute on its own thread, and other
 * threads can check isShown. The closeScreen flag is shared: the mouse handlers and showWindow
 * write it, and isShown reads it. If the resource is missing, nothing is shown and the flag is set
 * at once.
 */
package at.jku.fim.CPSConverter.util;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.ImageObserver;
import java.net.URL;

public class SplashScreen extends Window implements MouseListener, Runnable {
    private static final long serialVersionUID = -7232400205572903860L;
    private Image image = null;
    private int delay;
    /**
     * Volatile because the AWT event thread writes it from the mouse handlers while the thread
     * running showWindow reads it.
     */
    private volatile boolean closeScreen = false;
    private static final int DELAY_STEP = 100;

    public SplashScreen(String resourceName, int delay) {
        super(new Frame());
        URL urlImg = getClass().getResource(resourceName);
        if (urlImg != null) {
            image = Toolkit.getDefaultToolkit().createImage(urlImg);
        }
        // The delay is converted from seconds to milliseconds. It caps both the image-load wait
        // and the display time: with delay 3, that is up to 30 polls and up to 3000 ms on screen.
        this.delay = delay * 1000;
        addMouseListener(this);
    }

    public void paint(Graphics g) {
        g.drawImage(image, 0, 0, this);
    }

    public void showWindow() {
        if (image == null) {
            closeScreen = true;
            return;
        }

        // wait for image to load
        int image_W = 0;
        int image_H = 0;
        // getWidth and getHeight return -1 until the image size is known. The loop stops as soon
        // as both are positive or the poll budget runs out.
        for (int i = 0; i < delay / DELAY_STEP && (image_W <= 0 || image_H <= 0); i++) {
            image_W = image.getWidth(this);
            image_H = image.getHeight(this);
            if (image_W <= 0 || image_H <= 0) {
                try {
                    Thread.sleep(DELAY_STEP);
                } catch (InterruptedException ie) {
                }
            }
        }
        // If either size is still unknown after the wait, the window is never shown.
        if (image_W != -1 && image_H != -1) {
            Dimension screen_Size = Toolkit.getDefaultToolkit().getScreenSize();
            int screen_W = screen_Size.width;
            int screen_H = screen_Size.height;
            int image_X = (screen_W - image_W) / 2;
            int image_Y = (screen_H - image_H) / 2;
            // A 400x300 image on a 1920x1080 screen is placed at (760, 390).
            setBounds(image_X, image_Y, image_W, image_H);

            // show the window
            super.setVisible(true);
            repaint();
            toFront();

            // wait for splashscreen to end or user input
            int i = 0;
            // i counts the elapsed milliseconds. Calling toFront on each step keeps the splash
            // above windows that open while it is waiting.
            while (!closeScreen && i < delay) {
                try {
                    Thread.sleep(DELAY_STEP);
                    toFront();
                } catch (InterruptedException ie) {
                }
                i += DELAY_STEP;
            }
            dispose();
            // the invisible owner Frame got a native peer when the splash was shown
            getOwner().dispose();
        }
        // Set on every path, so isShown returns false once showWindow has finished.
        closeScreen = true;
    }

    public boolean imageUpdate(Image aImg, int flags, int aX, int aY, int aWidth, int aHeight) {
        // When the asynchronous loader reports the image's width or height, the window is made
        // visible.
        if ((flags & (ImageObserver.WIDTH | ImageObserver.HEIGHT)) != 0) {
            setVisible(true);
        }
        return super.imageUpdate(aImg, flags, aX, aY, aWidth, aHeight);
    }

    public void dispose() {
        super.dispose();
        image = null;
    }

    public void mouseClicked(MouseEvent e) {
        // Any click, press or release ends the display loop within one DELAY_STEP.
        closeScreen = true;
    }

    public void mousePressed(MouseEvent e) {
        closeScreen = true;
    }

    public void mouseReleased(MouseEvent e) {
        closeScreen = true;
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void run() {
        showWindow();
    }

    public boolean isShown() {
        return !closeScreen;
    }
}
