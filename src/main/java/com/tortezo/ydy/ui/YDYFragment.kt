/*
 * A base fragment for screens hosted by YDYActivity. Each created view gets its own MainScope,
 * which is cancelled in onDestroyView. Unless the fragment is embedded, its content is wrapped in
 * a full-size YDYAppPopupLayout. onActive and onInactive fire on transitions of isPrimary, which
 * is set only while the fragment and all its ancestors are primary navigation fragments. close and
 * closeNext hand off to the activity's pop and popNext, which read the animated and closable
 * flags.
 */
package com.tortezo.ydy.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.tortezo.ydy.component.YDYAppPopupLayout
import com.tortezo.ydy.utils.debugLog
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive

abstract class YDYFragment : Fragment(), CoroutineScope {
    /**
     * Cancelled in onDestroyView, so coroutines launched here stop with the view; a new view gets a
     * new scope.
     */
    private var scope: CoroutineScope = MainScope()
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    companion object {
        /**
         * An argument key; when it is absent the fragment counts as not embedded.
         */
        const val keyIsEmbedded = "isEmbedded"

        const val keyTransactionId = "transactionId"
    }

    /**
     * Read once on first use; later changes to the arguments are ignored.
     */
    private val embedded: Boolean by lazy {
        arguments?.getBoolean(keyIsEmbedded) ?: false
    }

    fun isEmbedded(): Boolean {
        return embedded
    }

    /**
     * Saved in onSaveInstanceState and restored in onCreateView; it stays -1 when there is no
     * saved state.
     */
    var transactionId: Int = -1

    var animated = true

    /**
     * When false, the activity's back handler calls onPressBack instead of popping.
     */
    var closable = true

    open fun onPressBack() {}

    open fun onRemove() {}

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(keyTransactionId, transactionId)
    }

    /**
     * Guards onActive and onInactive so each fires once per change of state.
     */
    private var isPrimary = false

    // True when this fragment and every ancestor is the primary navigation fragment of its manager
    private fun isPrimaryFragment(): Boolean {
        // Example: if this fragment is primary but its parent is not, the loop stops at the parent
        // and the result is false.
        var fragment: Fragment? = this
        while (fragment != null &&
            fragment == fragment.parentFragmentManager.primaryNavigationFragment
        ) {
            fragment = fragment.parentFragment
        }
        return fragment == null
    }

    open fun onActive() {
        debugLog("onActive view width: ${view?.width ?: 0}")
    }

    open fun onInactive() {}

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Becoming visible checks for primary status again; becoming hidden always deactivates a
        // primary fragment.
        if (!hidden) {
            if (!isPrimary && isPrimaryFragment()) {
                isPrimary = true
                onActive()
            }
        } else if (isPrimary) {
            isPrimary = false
            onInactive()
        }
    }

    override fun onResume() {
        super.onResume()
        if (!isPrimary && isPrimaryFragment()) {
            isPrimary = true
            onActive()
        }
    }

    override fun onPause() {
        if (isPrimary) {
            isPrimary = false
            onInactive()
        }
        super.onPause()
    }

    override fun onDestroyView() {
        scope.cancel()
        super.onDestroyView()
    }

    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Checked before anything is created, so a wrong host fails at once.
        if (lifecycleActivity !is YDYActivity) {
            throw Error("'YDYFragment' can only be added into 'YDYActivity'")
        }

        // A view created after onDestroyView gets a fresh scope, because the old one was
        // cancelled.
        if (!scope.isActive) scope = MainScope()
        val contentView = onCreateView(inflater)

        transactionId = savedInstanceState?.getInt(keyTransactionId) ?: -1

        // The content view is added at full size inside the popup layout; an embedded fragment
        // returns it bare.
        return if (!isEmbedded()) {
            YDYAppPopupLayout(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                if (contentView != null) {
                    addView(contentView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                }
            }
        } else {
            contentView
        }
    }

    abstract fun onCreateView(inflater: LayoutInflater): View?

    fun close() {
        // Embedded fragments are never popped by close.
        if (isEmbedded()) return
        (lifecycleActivity as YDYActivity?)?.pop(this, animated)
    }

    fun closeNext() {
        (lifecycleActivity as YDYActivity?)?.popNext(this)
    }

    /**
     * Throws when the fragment has no activity or its activity is not a YDYActivity.
     */
    val container: YDYActivity
        get() = lifecycleActivity as YDYActivity
}

/**
 * The hosting activity, or null while the fragment is not attached.
 */
val Fragment.lifecycleActivity: FragmentActivity?
    get() = activity
