/*
 * Binds SleepData entries to RecyclerView rows showing an image, an optional title, a favourite
 * marker and a selection marker. Callers fill it through replaceSleepList and mark the current
 * entry through setSelectedSleep, and both redraw every row. A tap on a row's image passes that
 * entry to mainViewModel.selectSleep, and the marker stays unchanged until setSelectedSleep is
 * called.
 */
package com.obvetix.radiolikemee.ui.fragments.sleep

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.obvetix.radiolikemee.MainViewModel
import com.obvetix.radiolikemee.R
import com.obvetix.radiolikemee.commons.UserPreferences
import com.obvetix.radiolikemee.commons.image.ImageLoader
import com.obvetix.radiolikemee.databinding.SingleRecyclerItemBinding
import com.obvetix.radiolikemee.music.utils.Config
import com.obvetix.ui_controls.controls.fonts.CustomTextView

class SleepChannelsAdapter(
    private val context: Context,
    private val mainViewModel: MainViewModel
) : RecyclerView.Adapter<SleepChannelsAdapter.SleepChannelViewHolder>() {

    private val userPreferences = UserPreferences.getInstance(context)
    private val sleepItems = mutableListOf<SleepData>()
    private var selectedSleep: SleepData? = null // Currently selected sleep

    /**
     * Returns false when nothing is selected; otherwise entries match by id, so a different object
     * with the same id still counts as selected.
     */
    private fun isSelected(data: SleepData): Boolean { return (selectedSleep?.id ?: return false) == data.id }

    private fun forwardSelection(data: SleepData) {
        mainViewModel.selectSleep(data)
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list do not
     * show until the next call; every row is then rebound.
     */
    fun replaceSleepList(list: List<SleepData>) {
        sleepItems.clear()
        sleepItems.addAll(list)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: SleepChannelViewHolder, position: Int) {
        val sleep = sleepItems[position]

        holder.titleView.apply {
            // The title is hidden when Config.isEnabled() is false, though its text is still set.
            visibility = if (Config.isEnabled()) View.VISIBLE else View.GONE
            text = sleep.title
        }

        holder.favouriteImage.visibility =
            if (userPreferences.isFavourite(sleep.favouriteId)) View.VISIBLE else View.GONE

        // The image size comes from an integer resource and goes to the loader, with the big cover
        // drawable as the fallback.
        val imageSize = holder.itemView.context.resources.getInteger(R.integer.alarm_image_size)

        val imageLoader = ImageLoader.getInstance()
        imageLoader.loadImage(
            component = context,
            imageView = holder.itemImage,
            imageUrl = sleep.imageUrl,
            isCircular = false,
            drawable = R.drawable.cover_fallback_big_drawable,
            roundedCorners = context.resources.getBoolean(R.bool.RoundedCorners),
            size = imageSize
        )

        holder.selectedImage.visibility = if (isSelected(sleep)) View.VISIBLE else View.GONE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SleepChannelViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = SingleRecyclerItemBinding.inflate(inflater, parent, false)
        return SleepChannelViewHolder(binding, this)
    }

    fun setSelectedSleep(selectedSleep: SleepData) {
        this.selectedSleep = selectedSleep
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return sleepItems.size
    }

    /**
     * Holds the views of one row; the adapter reference is used only by the click listener set up
     * at creation.
     */
    class SleepChannelViewHolder(
        private val binding: SingleRecyclerItemBinding,
        sleepChannelsAdapter: SleepChannelsAdapter
    ) :
        RecyclerView.ViewHolder(binding.root) {

        val itemImage: ImageView = binding.singleItemImage
        val selectedImage: ImageView = binding.streamSelectedImage
        val titleView: CustomTextView = binding.itemTitle
        val favouriteImage: ImageView = binding.itemFavourite

        /**
         * Only the image reacts to taps, not the whole row.
         */
        init {
            itemImage.setOnClickListener { view ->
                onItemClick(this, sleepChannelsAdapter, view)
            }
        }

        private fun onItemClick(
            holder: SleepChannelViewHolder,
            adapter: SleepChannelsAdapter,
            view: View
        ) {
            // The position is NO_POSITION while the row is being removed or awaits layout, and
            // such taps are ignored; otherwise it indexes sleepItems directly.
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) {
                val sleepChannel = adapter.sleepItems[position]
                adapter.forwardSelection(sleepChannel)
            }
        }
    }
}
