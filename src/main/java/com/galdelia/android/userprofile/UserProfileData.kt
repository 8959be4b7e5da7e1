package com.galdelia.android.userprofile

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Synchronized, thread safe, user profile data. Manages session recordkeeping and IAP tallies. */
class UserProfileData {
  // Data fields persisted and exposed
  @SerializedName("session_count") @Volatile var sessionCount: Int = 0
    private set
  @SerializedName("total_session_time") @Volatile var totalSessionTime: Long = 0
    private set
  @SerializedName("first_session_date") @Volatile var firstSessionDate: Long? = null
    private set
  @SerializedName("last_session_date") @Volatile var lastSessionDate: Long? = null
    private set
  @SerializedName("last_session_length") @Volatile var lastSessionLength: Long = 0
    private set
  @SerializedName("iap_transaction_count") @Volatile var iapTransactionCount: Int = 0
    private set
  @SerializedName("iap_revenue_by_currency")
  private val _iapRevenueByCurrency: LinkedHashMap<String, Double> = linkedMapOf()
  @SerializedName("total_ilrd_revenue_usd") @Volatile var totalILRDRevenueUSD: Double = 0.0
    private set
  @SerializedName("ilrd_revenue_by_network")
  private val _ilrdRevenueByNetwork: LinkedHashMap<String, Double> = linkedMapOf()

  @SerializedName("purchased_product_ids")
  private val _purchasedProductIDs: LinkedHashSet<String> = linkedSetOf()

  // Lifecycle state of the current session
  // Times are in milliseconds since epoch
  @SerializedName("current_session_start_time") @Volatile private var currentSessionStartTime: Long? = null

  /**
   * Non-null means the session is paused in the background. currentSessionDuration stops at this
   * time until it is cleared.
   */
  @SerializedName("last_background_time") @Volatile private var lastBackgroundTime: Long? = null

  // Accumulated paused time to subtract during pause/resume
  @SerializedName("current_session_paused_time") @Volatile private var currentSessionPausedTime: Long = 0

  // Accessors for read-only collections
  val iapRevenueByCurrency: Map<String, Double>
    get() = synchronized(this) { _iapRevenueByCurrency.toMap() }

  val ilrdRevenueByNetwork: Map<String, Double>
    get() = synchronized(this) { _ilrdRevenueByNetwork.toMap() }

  val purchasedProductIDs: List<String>
    get() = synchronized(this) { _purchasedProductIDs.toList() }

  /**
   * Derived metric: Average session length is totalSessionTime / sessionCount. Includes current
   * session duration in the total for accurate average.
   */
  val averageSessionLength: Long
    get() = synchronized(this) { if (sessionCount == 0) 0 else (totalSessionTimeIncludingCurrent / sessionCount) }

  /** Total session time including current active session. */
  val totalSessionTimeIncludingCurrent: Long
    get() = synchronized(this) { totalSessionTime + currentSessionDuration }

  // MARK: -  Derived Metrics

  /**
   * Computes current session duration accounting for background pauses. Returns 0 if no session is
   * active.
   */
  val currentSessionDuration: Long
    get() {
      // Monitors are reentrant, so the synchronized methods that read this property do not
      // deadlock.
      synchronized(this) {
        val startTime = currentSessionStartTime ?: return 0
        val now = System.currentTimeMillis()
        // Current effective time is lastBackgroundTime if backgrounded, else now
        val currentTime = lastBackgroundTime ?: now
        val duration = currentTime - startTime

        // Subtract accumulated pause time from the brief backgrounds
        val adjustedDuration = duration - currentSessionPausedTime
        return adjustedDuration.coerceAtLeast(0) // Ensure non-negative
      }
    }

  // MARK: - Session Lifecycle

  /**
   * Resumes the current session if the app was backgrounded for less than [timeout] milliseconds;
   * otherwise ends the backgrounded session and starts a new one.
   */
  fun resumeOrStartSession(timeout: Long) {
    synchronized(this) {
      val now = System.currentTimeMillis()
      val backgroundTime = lastBackgroundTime
      if (backgroundTime != null) {
        val timeAwayMs = now - backgroundTime
        // With a timeout of 30000, being away for 5000 resumes and adds 5000 to the paused time.
        // Being away exactly 30000 starts a new session.
        if (timeAwayMs < timeout) {
          // Resuming from background within timeout: accumulate pause time, don't end session
          currentSessionPausedTime += timeAwayMs
          lastBackgroundTime = null // Clear background marker
          return@synchronized
        } else {
          // Timeout expired while in background: end the previous session
          endBackgroundedSession()
        }
      }

      // Start new session: Initialize start time, increment count
      currentSessionStartTime = now
      // Only new sessions are counted. A resume within the timeout leaves the count unchanged.
      sessionCount++
      lastBackgroundTime = null // Clear any stale background time
      currentSessionPausedTime = 0 // Reset paused time for fresh session

      // Initialize firstSessionDate if not set: Set once at the beginning
      if (firstSessionDate == null) {
        // This is set only by the first session and never reset.
        firstSessionDate = now
      }
    }
  }

  /** Ends the current active session. Returns null if no session is active. */
  fun endSession(): Unit? =
    synchronized(this) {
      // With no active session this returns null and records nothing, so repeated calls do not add
      // time twice.
      if (currentSessionStartTime == null) return@synchronized null
      // Read this before clearing the state below, because it depends on start, background and
      // paused time.
      val currentDuration = currentSessionDuration
      totalSessionTime += currentDuration
      lastSessionLength = currentDuration
      lastSessionDate = System.currentTimeMillis()
      // Reset timer state
      currentSessionStartTime = null
      lastBackgroundTime = null
      currentSessionPausedTime = 0 // Reset paused time for next session
      Unit
    }

  /** Pauses the current session due to backgrounding by recording the background time. */
  fun pauseSession() {
    // A later call overwrites the earlier time, so the span between two pauses counts as session
    // time.
    synchronized(this) { lastBackgroundTime = System.currentTimeMillis() }
  }

  // MARK: - Internal

  // Helper method to end a session that was in background but timeout expired.
  // Called when resuming from background after timeout expiration.
  private fun endBackgroundedSession() {
    synchronized(this) {
      // If already ended (e.g., lastBackgroundTime is nil), skip recording
      val startTime = currentSessionStartTime ?: return
      // With both values present, the session ends at the background time, not at the resume time.
      val backgroundTime = lastBackgroundTime ?: return

      // Calculate duration only up to background time (includes brief pause periods in the timeline)
      val rawDuration = backgroundTime - startTime
      // Example: start 0, backgrounded at 60000, paused 5000, which records 55000.
      val actualDuration = (rawDuration - currentSessionPausedTime).coerceAtLeast(0)
      totalSessionTime += actualDuration
      lastSessionLength = actualDuration
      lastSessionDate = backgroundTime

      // Reset timer state
      currentSessionStartTime = null
      lastBackgroundTime = null // Clear so we start fresh
      currentSessionPausedTime = 0 // Reset paused time
    }
  }

  // MARK: - IAP Tracking

  /**
   * Records an in-app purchase transaction with currency and product tracking.
   *
   * Increments transaction count, adds to revenue-by-currency, and tracks unique product IDs.
   *
   * @param productId Optional product identifier
   * @param currencyCode Currency code (e.g., "USD", "EUR")
   * @param price Purchase price
   * @return whether the product ID was newly added, or null if no product ID was given
   */
  fun recordIAPTransaction(
    productId: String?,
    currencyCode: String?,
    price: Double,
  ): Boolean? =
    synchronized(this) {
		// The count goes up even when currency and product are null or empty. Currency keys are
		// uppercased, so "usd" and "USD" share one entry.
		iapTransactionCount++
		currencyCode?.let { currency ->
			currency.takeIf { it.isNotEmpty() }?.uppercase(Locale.US)?.let { upper ->
				_iapRevenueByCurrency[upper] = (_iapRevenueByCurrency[upper] ?: 0.0) + price
			}
		}
		// The result is add()'s result: false for a product already recorded, and null when
		// productId is null or empty.
		productId?.let { prod ->
			prod.takeIf { it.isNotEmpty() }?.let { _purchasedProductIDs.add(it) }
		}
    }

  // MARK: - ILRD Tracking

  /**
   * Records ad impression revenue (ILRD).
   *
   * @param network Ad network name (e.g., "AdMob", "Facebook")
   * @param amount Revenue amount in USD
   */
  fun recordILRDRevenue(
    network: String?,
    amount: Double,
  ): Unit? =
    synchronized(this) {
      // The total also includes amounts whose network is null or empty, so the per-network values
      // can sum to less than it.
      totalILRDRevenueUSD += amount
      network?.takeIf { it.isNotEmpty() }?.let { net -> _ilrdRevenueByNetwork[net] = (_ilrdRevenueByNetwork[net] ?: 0.0) + amount }
    }

  // MARK: - Serialization

  /**
   * Converts profile data to JSON string. Thread-safe snapshot of current state using Gson for
   * serialization.
   */
  fun toJson(): String =
    synchronized(this) {
		// All @SerializedName fields are written, including the private session timing, so a
		// restored profile can continue an open session.
		Gson().toJson(this)
    }

  /**
   * Converts profile data to a Map<String, String> rather than a Map<String, Object>, with every
   * value as a string.
   */
  fun toScalarMap(): Map<String, String> =
    synchronized(this) {
      val scalarMap = mutableMapOf<String, String>()

      // ints
      scalarMap["session_count"] = sessionCount.toString()

      // longs
      scalarMap["total_session_time"]= totalSessionTimeIncludingCurrent.toString()

      // The running session is counted in sessionCount and in the total. Example: a stored total
      // of 600000, 60000 running and 3 sessions give 220000.
      scalarMap["average_session_length"]= averageSessionLength.toString()

      scalarMap["last_session_length"]= lastSessionLength.toString()

      scalarMap["iap_transaction_count"]= iapTransactionCount.toString()

      // doubles
      scalarMap["total_ilrd_revenue_usd"]= totalILRDRevenueUSD.toString()

      // dates as iso strings
      firstSessionDate?.let {
        scalarMap["first_session_date"]= formatISO8601(it)
      }
      lastSessionDate?.let {
        scalarMap["last_session_date"]= formatISO8601(it)
      }

      // current session
      if (currentSessionStartTime != null) {
        // This key is present only while a session is active.
        scalarMap["current_session_length"]= currentSessionDuration.toString()
      }
      scalarMap
    }

  /** Converts profile data to a Map<String, Any?>. */
  fun toDictionary(): Map<String, Any?> =
    synchronized(this) {
      mutableMapOf<String, Any?>().apply {
        put("session_count", sessionCount)
        put("total_session_time", totalSessionTime)
        put("average_session_length", averageSessionLength)
        put("last_session_length", lastSessionLength)
        put("iap_transaction_count", iapTransactionCount)
        put("total_ilrd_revenue_usd", totalILRDRevenueUSD)

        firstSessionDate?.let { put("first_session_date", formatISO8601(it)) }
        lastSessionDate?.let { put("last_session_date", formatISO8601(it)) }
        if (currentSessionStartTime != null) {
          put("current_session_length", currentSessionDuration)
        }
        if (_iapRevenueByCurrency.isNotEmpty()) {
          put("iap_revenue_by_currency", _iapRevenueByCurrency.toMap())
        }
        if (_ilrdRevenueByNetwork.isNotEmpty()) {
          put("ilrd_revenue_by_network", _ilrdRevenueByNetwork.toMap())
        }
        if (_purchasedProductIDs.isNotEmpty()) {
          put("purchased_product_ids", _purchasedProductIDs.toList())
        }
      }
    }

  private fun formatISO8601(millis: Long): String {
    // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
    // Milliseconds are dropped from the output.
    val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
    formatter.timeZone = TimeZone.getTimeZone("UTC")
    return formatter.format(Date(millis))
  }

  companion object {
    /**
     * Deserialize profile from JSON string. Creates new instance if parsing fails using Gson. Handles
     * null/empty strings by returning new instance.
     */
    @JvmStatic
    fun fromJson(json: String?): UserProfileData =
      if (json.isNullOrEmpty()) {
        UserProfileData()
      } else {
        try {
			// A JSON literal null makes Gson return null. That throws here and falls back to a
			// fresh profile, as does malformed JSON.
			Gson().fromJson(json, UserProfileData::class.java)!!
        } catch (e: Exception) {
          UserProfileData()
        }
      }
  }
}
