// Plain stand-in for the engine's spine skeleton: the skin, bones and slot attachments are held.
package rs.lib.mp.spine;

import java.util.HashMap;
import java.util.Map;

public class SpineSkeleton {
    private String skin = "default";
    private final Map<String, SpineBone> bones = new HashMap<>();
    private final Map<String, String> attachments = new HashMap<>();

    public String getSkin() { return skin; }
    public void setSkin(String skin) { this.skin = skin; }

    public void setToSetupPose() {
        attachments.clear();
        for (SpineBone bone : bones.values()) bone.setToSetupPose();
    }

    /** Takes the setup places of a loaded skeleton's bones. */
    public void setupBonesFrom(SpineSkeleton loaded) {
        for (SpineBone bone : loaded.bones.values()) findBone(bone.getName()).setSetup(bone.getX(), bone.getY());
    }

    /** Every bone the code names exists. */
    public SpineBone findBone(String name) {
        SpineBone bone = bones.get(name);
        if (bone == null) {
            bone = new SpineBone(name);
            bones.put(name, bone);
        }
        return bone;
    }

    /** Sets a slot's attachment; null empties the slot. */
    public void setAttachment(String slot, String attachment) {
        attachments.put(slot, attachment);
    }

    /** The attachment shown in a slot: its own name unless it was set. */
    public String getAttachment(String slot) {
        return attachments.containsKey(slot) ? attachments.get(slot) : slot;
    }
}
