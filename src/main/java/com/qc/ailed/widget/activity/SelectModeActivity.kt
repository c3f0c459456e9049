/*
 * Shows a two-page picker for a colour page and a built-in mode page and hands the user's choice
 * back to the calling activity as a result. setupViews builds the adapter over an empty list, then
 * adds the tab labels and the two fragments, and only then attaches the adapter to the pager.
 * Swiping is turned off, so pages change only when a tab label is tapped. The page listener stores
 * the selected index in currentPosition, and the confirm button reads it to decide which
 * fragment's values go into the result Intent.
 */
package com.qc.ailed.widget.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.qc.ailed.R
import com.qc.ailed.util.CommonUtils
import com.qc.ailed.widget.DisableSlideViewPager
import com.qc.ailed.widget.FragmentListAdapter
import com.qc.ailed.widget.fragment.ModeFragment
import com.qc.ailed.widget.fragment.MultiColorFragment

class SelectModeActivity : AppCompatActivity() {


    private var pagerAdapter: FragmentListAdapter? = null
    /**
     * This is the same list object the adapter holds. setupFragments adds to it in place, so the
     * pager sees the new pages after notifyDataSetChanged.
     */
    private var fragments: ArrayList<Fragment> = ArrayList()


    private var colorFragment: MultiColorFragment? = null
    private var modeFragment: ModeFragment? = null
    /**
     * Starts at 0, which is the colour page. It changes only through onPageSelected.
     */
    private var currentPosition = 0
    private val tabTitles = arrayOf("彩色", "内置模式")


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_mode)

        setupViews()
    }




    private fun setupViews() {
        fragments = ArrayList()
        pagerAdapter = FragmentListAdapter(supportFragmentManager, fragments)

        findViewById<View>(R.id.activity_timerlist_btnBack).setOnClickListener { v -> finish() }

        setupTabs()
        setupFragments()

        findViewById<DisableSlideViewPager>(R.id.explosiveViewPager).setSwipeEnabled(false)
        findViewById<DisableSlideViewPager>(R.id.explosiveViewPager).adapter = pagerAdapter
        findViewById<DisableSlideViewPager>(R.id.explosiveViewPager).setOnPageChangeListener(pageChangeListener)

        findViewById<DisableSlideViewPager>(R.id.explosiveViewPager).currentItem = 0


        findViewById<View>(R.id.btnConfirm).setOnClickListener { v ->
            //参数返回
            val intent = Intent()
            // Page 0 returns the colour and lightness values. Any other page, or a null
            // colorFragment, falls through to the mode values. If both fragments are null, an
            // empty Intent is still returned with RESULT_OK. The !! calls throw if selectedColor
            // or progress is still null when confirm is pressed.
            if (currentPosition == 0 && colorFragment != null) {
                intent.putExtra("select_mode_color", colorFragment!!.selectedColor!!.toInt())
                intent.putExtra("select_mode_lightness", colorFragment!!.progress!!.toInt())

            } else if (modeFragment != null) {
                intent.putExtra("modeName", modeFragment!!.getModeValue())
                intent.putExtra("currSpeed", modeFragment!!.getSpeedCode())

            }

            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }


    private fun setupTabs() {
        findViewById<LinearLayout>(R.id.mRadioGroup_content).removeAllViews()
        // Each tab takes an equal share of the screen width. For example, 1080 px divided by 2
        // titles gives 540 px per tab.
        val localLayoutParams = LinearLayout.LayoutParams(
            CommonUtils.getDisplayMetrics(this).widthPixels / tabTitles.size, FrameLayout.LayoutParams.FILL_PARENT
        )
        for (i in tabTitles.indices) {
            val localView = View.inflate(this, R.layout.tab_top_message, null) as TextView
            localView.text = tabTitles[i]
            // Child j was added at index i, so j matches the page index. Only the tapped label is
            // marked selected, and the pager jumps to that page.
            localView.setOnClickListener { v ->
                for (j in 0 until findViewById<LinearLayout>(R.id.mRadioGroup_content).childCount) {
                    val childAt = findViewById<LinearLayout>(R.id.mRadioGroup_content).getChildAt(j)
                    childAt.isSelected = (childAt === v)
                    if (childAt == v) {  //判断是否为点击的标签
                        findViewById<DisableSlideViewPager>(R.id.explosiveViewPager).currentItem = j ///显示对应的fragment
                    }
                }
            }
            // Pre-selects the first label so that it matches pager item 0.
            if (i == 0) {
                localView.isSelected = true
            }
            findViewById<LinearLayout>(R.id.mRadioGroup_content).addView(localView, i, localLayoutParams)
        }
    }


    private fun setupFragments() {
        colorFragment = MultiColorFragment()
        modeFragment = ModeFragment()
        fragments.add(colorFragment!!)
        fragments.add(modeFragment!!)

        // Both fragments are added before a single notify, so the adapter reports two pages by the
        // time the pager receives it.
        pagerAdapter?.notifyDataSetChanged()
    }


    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        }


        // The only place currentPosition changes. The confirm handler depends on it.
        override fun onPageSelected(position: Int) {
            currentPosition = position
            findViewById<DisableSlideViewPager>(R.id.explosiveViewPager).currentItem = position
        }


        override fun onPageScrollStateChanged(state: Int) {

        }
    }

}
