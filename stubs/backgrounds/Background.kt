// Plain stand-in for the engine's UI backgrounds: a display object behind a UI container's content.
package backgrounds

import rs.lib.mp.pixi.DisplayObject

abstract class Background : DisplayObject()

class DefaultBackground : Background()
