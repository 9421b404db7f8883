/*
 * Holds one user's data as mutable properties: profile and contact details, Facebook login fields,
 * crown, ticket and reward totals, referral and task counters, and assorted Int fields. The class
 * has no methods and no constructor parameters, so every value starts at null, 0, 0f or false and
 * changes only by assignment. Properties declared with a private setter can be read from outside
 * but only assigned within the class.
 */
package raltevo.`in`.eaglelive.models

class TableUsers{
    var phoneNo: String? = null

    var name: String? = null

    var accountType: Int = 0

    var cityId: Int = 0

    var cityName: String? = null

    var operator: String? = null

    var userType: String? = null

    var degree: String? = null
        private set

    var solidColor: String? = null
        private set

    var icon: String? = null

    var badgeImage: String? = null

    /**
     * Declared val with type List, so the reference can't be replaced and the List interface
     * offers no add or remove; it starts as an empty ArrayList.
     */
    val referrals: List<TableUsers> = ArrayList<TableUsers>()

    /**
     * Nothing here ties this count to referrals.size; the two are stored separately.
     */
    var referralCount: Int = 0
        private set

    var fbEmail: String? = null

    var fbId: String? = null

    var fbName: String? = null

    var otp: Int = 0

    var dob: String? = null

    var phoneType: String? = null

    var gender: String? = null
        private set

    var title: String? = null

    var description: String? = null

    var message: String? = null

    var crowns: Int = 0

    var profileType: String? = null
        private set

    var id: Int = 0

    /**
     * Int-typed with default 0, like every other is-prefixed property except isFullCompleteFlag,
     * which is a Boolean.
     */
    var isUser: Int = 0

    var isUserNew: Int = 0

    var show: Int = 0

    var progress: Int = 0

    var isSelected: Int = 0

    var signupDate: String? = null

    var sessionId: String? = null

    var admin: Int = 0

    var date: String? = null

    var dateText: String? = null

    var localiticsLabel: String? = null

    var ambassador_crown: String? = null
        private set

    /**
     * totalCrown is a String, totalCrowns below is a Double and crowns is an Int; no code here
     * keeps them consistent.
     */
    var totalCrown: String? = null

    var isMlm: Int = 0

    var totalTickets : String?=null

    var lockedTickets : String?=null
        private set

    var skipFacebookLogin : Int = 0

    var engagementTransactions :Int= 0

    var businessTransactions :Int= 0

    var revenueTransactions :Int= 0

    var friendRewards : Int= 0
        private set

    var feedbackDone : Int = 0

    var lifetimePrizeWonWorth : String? = null
        private set

    var lifetimeLottery :Int= 0

    var lifetimeCrown : Int = 0

    var noOfCompletedTasks : Int = 0

    var totalTasks : Int = 0

    var isE2rCounter :Int = 0

    var e2rCounterValue :Float = 0f

    var isReferrerAllowed:Int=0

    var isReferred:Int = 0

    var alternateEmail : String? = null

    var showCheckinDatetime : Int = 0

    var isFullCompleteFlag: Boolean = false
        private set

    var isCongratulated : Int = 0

    var currentE2r: Float =0f

    var isCountedCheckinsDone : Int = 0

    var locked_crown: String? = null
        private set

    var totalCrowns: Double = 0.toDouble()

    var totalWeight:Int=0

    var totalSuccessCheckins: Int = 0

    var raltevoVoucherAmount : Int = 0

    var raltevoVoucherExpiry: String? = null
    
    var ab_group: String? = null

    var totalFbFriends : Int = 0

    var checkinOtpHandshake : Int = 0

    var fadedColor: String? = null
        private set

    var is_nudge: Int = 0
        private set

    var last_nudge: String? = null
        private set

}
