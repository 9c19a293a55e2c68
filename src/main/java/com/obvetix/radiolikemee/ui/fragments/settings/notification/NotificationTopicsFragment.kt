package com.obvetix.radiolikemee.ui.fragments.settings.notification

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.viewModels
import com.obvetix.radiolikemee.ui.fragments.MainFragment

/**
 * The push notification topics in a list, or the failure message in their place.
 */
class NotificationTopicsFragment : MainFragment() {

    private val viewModel: NotificationTopicsViewModel by viewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ListView(requireContext())

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.resultLiveData.observe(viewLifecycleOwner) { result ->
            hideLoading()
            val lines = when (result) {
                is PushNotificationResult.Success -> result.data.topics.orEmpty().map { it.name.orEmpty() }
                is PushNotificationResult.Failure -> listOf(result.errorMessage)
            }
            (view as ListView).adapter = ArrayAdapter(view.context, android.R.layout.simple_list_item_1, lines)
        }
    }

    override fun onResume() {
        super.onResume()
        // Results are dropped while nothing observes them; the view's observer is active from here on.
        showLoading()
        viewModel.pushNotificationTopics()
    }
}
