// Stand-in for the licence service: the licence follows the billing stand-in, so it answers unpaid
// (free, no trial, no sale, not subscription powered) unless a caller sets the billing flags.
package billing;

public class LicenseManager {
    private final BillingModel billingModel;
    private boolean trial;

    public LicenseManager(BillingModel billingModel) {
        this.billingModel = billingModel;
    }

    public BillingModel getBillingModel() {
        return billingModel;
    }

    public boolean isFree() {
        return !billingModel.isUnlimitedSubscribed() && !billingModel.isUnlockedForPeople();
    }

    public boolean isTrial() {
        return trial;
    }

    public void discardTrial() {
        trial = false;
    }

    public boolean getCanUnlockForPeople() {
        return false;
    }

    public int getDiscountPercent() {
        return 0;
    }

    public boolean isSaleMode() {
        return false;
    }

    public boolean isSubscriptionPowered() {
        return false;
    }
}
