/*
 * Binds two sleep rows into a real RecyclerView in a FragmentActivity, with station1 marked
 * favourite through UserPreferences and row 2 selected. Measuring and laying out the list by hand
 * creates the view holders that findViewHolderForAdapterPosition then returns.
 */
package com.obvetix.radiolikemee.ui.fragments.sleep

import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvetix.radiolikemee.MainViewModel
import com.obvetix.radiolikemee.commons.UserPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SleepChannelsAdapterTest {

    @Test
    fun bindsRowsMarksFavouriteAndSelectedAndForwardsImageTaps() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val viewModel = ViewModelProvider(activity)[MainViewModel::class.java]
        UserPreferences.getInstance(activity).addFavourite("station1")
        val rows = listOf(SleepData("1", "Rain", "station1", null), SleepData("2", "Sea", "station2", null))
        val adapter = SleepChannelsAdapter(activity, viewModel)
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            this.adapter = adapter
        }
        activity.setContentView(list)
        adapter.replaceSleepList(rows)
        // The selection carries only the id "2" yet marks the second row, so rows are matched by
        // id, not by the whole object.
        adapter.setSelectedSleep(SleepData("2", null, null, null))
        list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 500, 1000)

        val (first, second) = (0..1).map { list.findViewHolderForAdapterPosition(it) as SleepChannelsAdapter.SleepChannelViewHolder }
        // The favourite mark follows each row's station: station1 is stored as favourite, station2
        // is not.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(first, second).map { it.favouriteImage.visibility })
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(first, second).map { it.selectedImage.visibility })
        assertNotNull(first.itemImage.drawable)

        // A tap on the row itself leaves selectedSleep unset; only a tap on its image pushes that
        // row's data to the view model.
        first.itemView.performClick()
        assertNull(viewModel.selectedSleep.value)
        first.itemImage.performClick()
        assertEquals(rows[0], viewModel.selectedSleep.value)
    }
}
