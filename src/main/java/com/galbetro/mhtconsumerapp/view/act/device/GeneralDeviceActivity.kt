package com.galbetro.mhtconsumerapp.view.act.device

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.galbetro.mhtconsumerapp.R

/**
 * Device screen with a toolbar offering back navigation and a refresh button.
 **/
class GeneralDeviceActivity : DeviceBaseActivity(), View.OnTouchListener {
    /**
     * Callback that is notified when the refresh button in the toolbar is touched.
     */
    interface ClickInterface {
        fun buttonClicked()
    }

    private var mainToolbar: Toolbar? = null
    private var tvToolbarTitle: TextView? = null
    private var ivHamburger: ImageView? = null
    private var ivRefresh: ImageView? = null
    var clickInterface: ClickInterface? = null

    /**
     * With the help of this method initialise click listener
     * @see ClickInterface
     */
    fun setInterface(clickInterface: ClickInterface) {
        this.clickInterface = clickInterface
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // A tap acts once, when the finger is lifted.
        if (event?.action != MotionEvent.ACTION_UP) return true

        if (v == ivHamburger) {
            onBackPressed()
        }

        if (v == ivRefresh) {
            // Requires setInterface to have been called before the refresh icon is touched; with
            // no listener set this throws.
            clickInterface!!.buttonClicked()
        }
        // Returning true consumes the touch, so every motion event of the tap reaches this handler.
        return true
    }


    /**
     * Initialisation of view is done here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_general_device_controll)
        frameLayout = R.id.general_device_frame_layout
        deviceAction = true
        // The layout, frame id and device action are all set before the superclass onCreate runs.
        super.onCreate(savedInstanceState)
        mainToolbar = findViewById(R.id.main_toolbar)
        ivRefresh = findViewById(R.id.ivRefresh)
        ivHamburger = findViewById(R.id.ivHamburger)
        tvToolbarTitle = findViewById(R.id.tvToolbarTitle)

        tvToolbarTitle?.text = getString(R.string.my_device)
        ivRefresh?.setOnTouchListener(this)
        ivHamburger?.setOnTouchListener(this)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home ->{
                finish()
            }
        }
        // True for every item, so no menu selection is passed on.
        return true
    }
}
