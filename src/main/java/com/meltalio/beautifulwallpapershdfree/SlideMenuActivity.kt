/*
 * Base activity that slides a MenuFragment in and out of a container chosen by the subclass and
 * swaps the menu button between menu and close icons. openMenu records the container id and icon
 * that closeMenu later uses, so it must run first. Only the open flag survives recreation, through
 * the saved state bundle.
 */
package com.meltalio.beautifulwallpapershdfree

import android.os.Bundle
import android.widget.ImageView
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity

open class SlideMenuActivity : AppCompatActivity(), MenuFragment.OnFragmentInteractionListener {

    private var menuOpen: Boolean = false
    private var fragmentContainerId: Int = 0
    private var menuIcon: ImageView? = null

    protected fun isMenuOpen(): Boolean = this.menuOpen

    protected fun openMenu(@IdRes fragmentContainerId: Int, imgMenu: ImageView) {
        this.menuIcon = imgMenu
        this.fragmentContainerId = fragmentContainerId

        val fragment = MenuFragment.newInstance()
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        // slide_down plays on enter and slide_up on exit, so the same pair serves both opening and
        // closing.
        ft.setCustomAnimations(R.anim.slide_down, R.anim.slide_up)
        ft.add(fragmentContainerId, fragment)
        ft.addToBackStack(null)
        ft.commit()

        imgMenu.setImageResource(R.drawable.ic_close)
        this.menuOpen = true
    }

    protected fun closeMenu() {
        val fm = supportFragmentManager
        // If the container holds no MenuFragment, nothing is removed and the icon keeps its image,
        // but the flag is still cleared.
        val menu = fm.findFragmentById(fragmentContainerId) as? MenuFragment
        if (menu != null) {
            val ft = fm.beginTransaction()
            ft.setCustomAnimations(R.anim.slide_down, R.anim.slide_up)
            ft.remove(menu)
            ft.commit()

            menuIcon?.setImageResource(R.drawable.ic_menu)
        }

        this.menuOpen = false
    }

    /**
     * Sets the icon from the flag alone, so it works even when openMenu has not run in this
     * instance, such as after recreation.
     */
    protected fun updateMenuIcon(imgMenu: ImageView) {
        if (this.menuOpen) {
            imgMenu.setImageResource(R.drawable.ic_close)
        } else {
            imgMenu.setImageResource(R.drawable.ic_menu)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            this.menuOpen = savedInstanceState.getBoolean(getStateKey())
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(getStateKey(), this.menuOpen)
    }


    companion object {
        private val stateKey: String = "state_of_fragment"

    fun getStateKey(): String {
        return stateKey
    }
    }

}
