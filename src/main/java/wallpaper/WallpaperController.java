/*
 * Builds an enabled Location named wallpaper in the host application's location manager, and a
 * MomentModel over that location whose clock is set running at construction. Both live until
 * release is called.
 */
package wallpaper;

import location.Location;

import moment.MomentModel;

import app.host.HostApplication;

public final class WallpaperController {
    private Location wallpaper;
    private MomentModel moment;

    public WallpaperController() {
        Location wallpaper = new Location(HostApplication.instance.getLocations().getManager(), "wallpaper");
        wallpaper.options.enabled = true;
        this.wallpaper = wallpaper;
        moment = new MomentModel(wallpaper, "Wallpaper moment model");
        moment.clock.setRunning(true);
    }

    /**
     * Disposes the model before the location it was built on, in the reverse of creation order.
     */
    public final void release() {
        moment.dispose();
        wallpaper.dispose();
    }

    public final Location getWallpaper() {
        return wallpaper;
    }

    public final MomentModel getMoment() {
        return moment;
    }
}
