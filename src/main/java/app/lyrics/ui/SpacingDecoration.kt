package app.lyrics.ui

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.eldabex.R

class SpacingDecoration(context: Context) : RecyclerView.ItemDecoration() {
    val spacing = context.resources.getDimensionPixelSize(R.dimen.gridStandard2)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        outRect.apply {
            // Top spacing is added only on the first row. Every row gets bottom spacing, so the
            // gap between rows is one spacing wide, not two.
            top = if (parent.getChildAdapterPosition(view) == 0) spacing else 0
            bottom = spacing
        }
    }
}
