/*
 * Builds the main screen in code: a tab container above a row of buttons, one per nav item.
 * onCreateView adds one embedded fragment per item in a single child transaction and hides all but
 * the current one. A button click calls showTab, which swaps visibility and the primary navigation
 * fragment. updateButtons then restyles the row. setBadge rewrites a button's label from the text
 * kept in its tag.
 */
package com.tortezo.ydy.ui.main

import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import com.tortezo.ydy.R
import com.tortezo.ydy.app
import com.tortezo.ydy.api.module.NavItem
import com.tortezo.ydy.model.AppInfo
import com.tortezo.ydy.ui.YDYFragment
import com.tortezo.ydy.ui.makeFragment

/**
 * The main screen with several nav items: one embedded tab fragment per item above a bottom bar
 * with one button per item. appInfoList and navItems are lined up by index.
 */
class MainFragment : YDYFragment() {
    private var appInfoList: List<AppInfo> = listOf()
    private var navItems: List<NavItem> = listOf()
    private var currentIdx = 0
    private val tabFragments = mutableListOf<Fragment>()
    private val buttons = mutableListOf<TextView>()

    companion object {
        // The lists and the index are set as plain fields, not as arguments, so a MainFragment
        // recreated by the system starts with empty lists and no tabs.
        fun create(appInfoList: List<AppInfo>, navItems: List<NavItem>, showIdx: Int) = MainFragment().apply {
            this.appInfoList = appInfoList
            this.navItems = navItems
            // An index outside the items falls back to the first: with three items, showIdx 3 or
            // -1 gives 0.
            currentIdx = if (showIdx in navItems.indices) showIdx else 0
        }
    }

    override fun onCreateView(inflater: LayoutInflater): View {
        val context = requireContext()
        val tabContainer = FrameLayout(context).apply { id = View.generateViewId() }
        val bottomBar = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        val english = (app.config.appLanguage ?: app.defaultLanguage) == "en"

        navItems.forEachIndexed { idx, navItem ->
            buttons.add(TextView(context).apply {
                gravity = Gravity.CENTER
                // Label order is the name in the UI language, then name, then name_cn, then empty.
                // With a non-English UI and name_cn null, name is used.
                tag = (if (english) navItem.name else navItem.name_cn) ?: navItem.name ?: navItem.name_cn ?: ""
                text = tag as String
                setOnClickListener { showTab(idx) }
                // Zero width with weight 1 gives every button an equal share of the bar.
                bottomBar.addView(this, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            })
        }

        val trans = childFragmentManager.beginTransaction()
        navItems.forEachIndexed { idx, navItem ->
            val fragment = makeFragment(appInfoList[idx], navItem, isEmbedded = true)
            tabFragments.add(fragment)
            trans.add(tabContainer.id, fragment)
            if (idx != currentIdx) trans.hide(fragment)
        }
        trans.setPrimaryNavigationFragment(tabFragments.getOrNull(currentIdx))
        trans.commit()
        updateButtons()

        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(tabContainer, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(bottomBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * Shows the tab at index, hides the others and makes it the primary navigation fragment, so
     * that the tabs' onActive/onInactive fire.
     */
    fun showTab(index: Int) {
        if (index !in tabFragments.indices || index == currentIdx) return
        currentIdx = index
        childFragmentManager.beginTransaction().run {
            tabFragments.forEachIndexed { idx, fragment -> if (idx == index) show(fragment) else hide(fragment) }
            setPrimaryNavigationFragment(tabFragments[index])
            // Allows the commit even after state was saved, when a plain commit would throw. A
            // change lost that way is not restored.
            commitAllowingStateLoss()
        }
        updateButtons()
    }

    /**
     * A number above zero shows after the tab's label; zero shows the label alone.
     */
    fun setBadge(idx: Int, number: Int) {
        val button = buttons.getOrNull(idx) ?: return
        // With tag "Chat" and number 3, the text becomes "Chat (3)"; 0 or a negative number
        // restores "Chat".
        button.text = if (number > 0) "${button.tag} ($number)" else button.tag as String
    }

    fun updateNewMessageCount() {
        val idx = navItems.indexOfFirst { it.type == "chat" }
        // Only the first chat item gets the badge. With no im the count is 0, which clears it.
        if (idx >= 0) setBadge(idx, app.im?.imGetUnReadMsgNum() ?: 0)
    }

    private fun updateButtons() {
        val textSize = resources.getDimension(R.dimen.ydy_navigation_button_text_size)
        buttons.forEachIndexed { idx, button ->
            TextViewCompat.setTextAppearance(
                button,
                if (idx == currentIdx) R.style.ydy_bottom_navbar_item_active else R.style.ydy_bottom_navbar_item_inactive
            )
            // Set after the text appearance, so the dimension's size replaces any size the style
            // applies. The size is in pixels, as getDimension returns.
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        }
    }
}
