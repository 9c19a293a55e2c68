/*
 * Inflates one list row and hands out its root FrameLayout, its item image, the selected-stream
 * marker, the title and the favourite icon. Each view is found once by id, so the views can be
 * reached through the binding alone.
 */
package com.obvetix.radiolikemee.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.obvetix.radiolikemee.R
import com.obvetix.ui_controls.controls.fonts.CustomTextView

/**
 * View binding of layout single_recycler_item, written by hand in the form the generator gives.
 */
class SingleRecyclerItemBinding private constructor(
    val root: FrameLayout,
    val singleItemImage: ImageView,
    val streamSelectedImage: ImageView,
    val itemTitle: CustomTextView,
    val itemFavourite: ImageView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): SingleRecyclerItemBinding {
            // Passing the parent while not attaching still lets the inflater build layout params
            // from it, so the row's size attributes apply. Attaching is decided separately below.
            val root = inflater.inflate(R.layout.single_recycler_item, parent, false) as FrameLayout
            // A RecyclerView adapter must pass false, because the RecyclerView adds its rows
            // itself and a view can have only one parent. With a null parent, nothing is added.
            if (attachToParent) {
                parent?.addView(root)
            }
            return SingleRecyclerItemBinding(
                root,
                root.findViewById(R.id.single_item_image),
                root.findViewById(R.id.stream_selected_image),
                root.findViewById(R.id.item_title),
                root.findViewById(R.id.item_favourite)
            )
        }
    }
}
