// Stand-in for the store's billing service: nothing is bought here, so the user has no
// subscription and no unlock; only a caller's own setter call changes that.
package billing

class BillingModel {
    var hasUserTriedIntroductorySubscription = false
    private var unlimitedSubscribed = false
    private var unlockedForPeople = false

    fun isUnlimitedSubscribed(): Boolean = unlimitedSubscribed

    fun setUnlimitedSubscribed(value: Boolean) {
        unlimitedSubscribed = value
    }

    fun isUnlockedForPeople(): Boolean = unlockedForPeople

    fun setUnlockedForPeople(value: Boolean) {
        unlockedForPeople = value
    }
}
