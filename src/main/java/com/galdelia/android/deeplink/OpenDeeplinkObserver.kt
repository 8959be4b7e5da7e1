package com.galdelia.android.deeplink

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Observes activity lifecycle events. When an activity's intent carries an ACTION_VIEW URI, that
 * deep link is forwarded to the registered listener once; the intent is then marked as handled.
 *
 * Registered via [register] and removed via [unregister].
 */
internal class OpenDeeplinkObserver(
  context: Context,
  private val listener: Listener,
) : Application.ActivityLifecycleCallbacks {

  /**
   * Listener for deep links received via the ACTION_VIEW intent. [onOpenDeeplink] is invoked at
   * most once per unhandled ACTION_VIEW intent.
   */
  fun interface Listener {
    fun onOpenDeeplink(deeplink: String)
  }

  /** Weak reference to the application context to avoid holding Activities. */
  private val applicationReference: WeakReference<Application> = WeakReference(context.applicationContext as? Application)

  private fun captureFrom(activity: Activity) {
    val intent = activity.intent ?: return
    if (intent.action != Intent.ACTION_VIEW) {
      return
    }
    val deeplink = intent.dataString ?: return
    try {
      // The flag is checked and set on the same Intent object. Both onActivityCreated and
      // onActivityStarted reach here for one launch, and a restarted activity keeps its intent, so
      // the listener fires only once.
      if (intent.getBooleanExtra(HANDLED_FLAG, false)) {
        return
      } else {
        intent.putExtra(HANDLED_FLAG, true)
      }
    } catch (e: Exception) {
      // ignored
    }
    // If reading or writing the extra throws, the deep link is still forwarded.
    listener.onOpenDeeplink(deeplink)
  }

  /**
   * Callbacks registered after an activity was created never see that creation, so its intent can
   * be passed in here. Contexts that are not an Activity are ignored.
   */
  fun captureLaunchIntent(context: Context) {
    (context as? Activity)?.let { captureFrom(it) }
  }

  override fun onActivityCreated(
    activity: Activity,
    savedInstanceState: Bundle?,
  ) {
    captureFrom(activity)
  }

  override fun onActivityStarted(activity: Activity) {
    captureFrom(activity)
  }

  override fun onActivityResumed(activity: Activity) {}

  override fun onActivityPaused(activity: Activity) {}

  override fun onActivityStopped(activity: Activity) {}

  override fun onActivitySaveInstanceState(
    activity: Activity,
    outState: Bundle,
  ) {}

  override fun onActivityDestroyed(activity: Activity) {}

  fun register() {
    try {
      // If the constructor context's applicationContext was not an Application, the reference
      // holds null and nothing is registered.
      applicationReference.get()?.registerActivityLifecycleCallbacks(this)
    } catch (e: Exception) {
      // ignored
    }
  }

  fun unregister() {
    try {
      applicationReference.get()?.unregisterActivityLifecycleCallbacks(this)
    } catch (e: Exception) {
      // ignored
    }
  }

  companion object {
    private const val HANDLED_FLAG = "com.galdelia.android.OPEN_DEEPLINK_HANDLED"

    /**
     * Marks [intent] as already handled so the observer does not forward its ACTION_VIEW deep
     * link.
     */
    @JvmStatic
    fun markHandled(intent: Intent) {
      try {
        // If this runs before the observer sees the intent, its deep link is never forwarded.
        intent.putExtra(HANDLED_FLAG, true)
      } catch (e: Exception) {
        // ignored
      }
    }
  }
}
