package com.galdelia.android.userprofile

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.galdelia.android.config.GaldeliaConsts
import com.galdelia.android.store.GaldeliaDatasource
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * UserProfileManager manages user profile data persistence and session tracking.
 *
 * - Loads profile from storage
 * - Tracks app lifecycle (resume/pause) for session management
 * - Persists changes automatically
 * - Provides methods for IAP and ILRD transaction recording
 */
class UserProfileManager private constructor(
    context: Context,
    private val datasource: GaldeliaDatasource
) : Application.ActivityLifecycleCallbacks {

    /**
     * Every change to this value, and every save, runs on the single executor thread, so updates
     * are applied and persisted in the order they were queued.
     */
    var profileData: UserProfileData
        private set

    private val applicationReference: WeakReference<Application>
    private val executorService: ExecutorService
    /**
     * Counts activities that are started but not yet stopped. A change from 0 to 1 resumes or
     * starts a session, and a change from 1 to 0 pauses it.
     */
    private val activeActivityCount = AtomicInteger(0)

    init {
        // This is null when the application context is not an Application, in which case no
        // lifecycle callbacks are ever registered.
        this.applicationReference = WeakReference(context.applicationContext as? Application)
        // A single worker thread keeps session and transaction updates, and their saves, in strict
        // submission order.
        this.executorService = Executors.newSingleThreadExecutor()
        // The profile is loaded synchronously, so it is set before any callback or public method
        // can queue work that reads it.
        this.profileData = loadFromStorage()

        setupLifecycleCallbacks()

        // Start initial session
        executorService.execute {
            // Until a session is started here, a freshly loaded profile has no active session.
            profileData.resumeOrStartSession(sessionTimeoutMs)
            saveToStorage()
        }
    }

    companion object {
        @JvmStatic
        @Volatile
        private var instance: UserProfileManager? = null

        /**
         * Session timeout in milliseconds.
         */
        @JvmStatic
        var sessionTimeoutMs: Long = GaldeliaConsts.SESSION_TIMEOUT_MS

        /**
         * Get or create the singleton instance.
         *
         * @param context Application context
         * @param datasource Persistent storage datasource
         * @return UserProfileManager instance
         */
        @JvmStatic
        fun getInstance(context: Context, datasource: GaldeliaDatasource): UserProfileManager {
            // Double-checked locking on the volatile field. Once an instance exists, the context
            // and datasource passed to later calls are ignored.
            return instance ?: synchronized(this) {
                instance ?: UserProfileManager(context, datasource).also {
                    instance = it
                }
            }
        }

        /**
         * Destroy and clear the singleton instance.
         */
        @JvmStatic
        internal fun clearInstance() {
            // The old instance is destroyed first so it stops receiving lifecycle callbacks. The
            // next getInstance call builds a new one from storage.
            instance?.destroy()
            instance = null
        }
    }

    // MARK: - Persistence

    private fun loadFromStorage(): UserProfileData {
        val json = datasource.userProfileData
        return UserProfileData.fromJson(json)
    }

    private fun saveToStorage() {
        val json = profileData.toJson()
        // Each save writes the whole profile as one JSON value.
        datasource.userProfileData = json
    }

    // MARK: - Lifecycle Callbacks

    private fun setupLifecycleCallbacks() {
        try {
            // Registration is skipped silently when no Application is available, so session
            // tracking then relies only on explicit calls.
            applicationReference.get()?.registerActivityLifecycleCallbacks(this)
        } catch (e: Exception) {
            // Context or Application not available
        }
    }

    /**
     * Cleanup and unregister lifecycle callbacks.
     * Called when the manager is no longer needed.
     */
    fun destroy() {
        try {
            applicationReference.get()?.unregisterActivityLifecycleCallbacks(this)
        } catch (e: Exception) {
            // Context or Application not available
        }
        // Tasks already queued still run. After shutdown, execute throws
        // RejectedExecutionException, so the methods that queue work must not be called after
        // destroy.
        executorService.shutdown()
    }

    // MARK: - Session Management

    /**
     * Public method to end current session.
     * Can be used for explicit session termination.
     */
    fun endSession() {
        executorService.execute {
            profileData.endSession()
            saveToStorage()
        }
    }

    /**
     * This is read on the caller's thread straight from the current data, so changes still queued
     * on the executor are not reflected yet.
     */
    val profileDictionary: Map<String, Any?>
        get() = profileData.toDictionary()

    val scalarProfileMap: Map<String, String>
        get() = profileData.toScalarMap()

    // MARK: - Activity Lifecycle Implementation

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // No action needed
    }

    /**
     * Only the first visible activity triggers a session resume. Further starts only raise the
     * count.
     */
    override fun onActivityStarted(activity: Activity) {
        // Called when activity becomes visible
        // Resume or start new session when first activity starts
        if (activeActivityCount.incrementAndGet() == 1) {
            executorService.execute {
                profileData.resumeOrStartSession(sessionTimeoutMs)
                saveToStorage()
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        // No action needed
    }

    override fun onActivityPaused(activity: Activity) {
        // No action needed
    }

    /**
     * The session is paused only when the count returns to 0, meaning no activity is still
     * started.
     */
    override fun onActivityStopped(activity: Activity) {
        // Called when entering background
        // Only pause session when all activities are backgrounded
        if (activeActivityCount.decrementAndGet() == 0) {
            executorService.execute {
                profileData.pauseSession()
                saveToStorage()
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // No action needed
    }

    override fun onActivityDestroyed(activity: Activity) {
        // No action needed
    }

    // MARK: - Transaction Recording

    /**
     * Record an In-App Purchase transaction.
     *
     * @param productId Product identifier
     * @param currency Currency code
     * @param purchasePrice Transaction amount
     */
    fun recordIAPTransaction(productId: String?, currency: String?, purchasePrice: Double) {
        executorService.execute {
            profileData.recordIAPTransaction(productId, currency, purchasePrice)
            saveToStorage()
        }
    }

    /**
     * Record an ILRD (Impression Level Revenue Data) transaction.
     *
     * @param network Ad network name
     * @param amount Revenue amount in USD
     */
    fun recordILRDRevenue(network: String?, amount: Double) {
        executorService.execute {
            profileData.recordILRDRevenue(network, amount)
            saveToStorage()
        }
    }

    /**
     * Reset profile to defaults.
     */
    fun resetProfile() {
        executorService.execute {
            // The profile is replaced and a new session started in the same task, so a reset
            // profile is never saved without a session.
            this.profileData = UserProfileData()
            profileData.resumeOrStartSession(sessionTimeoutMs)
            saveToStorage()
        }
    }
}
