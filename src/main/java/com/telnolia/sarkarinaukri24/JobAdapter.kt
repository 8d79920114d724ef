/*
 * Shows a list of JobItem values as RecyclerView cards, refilling four text views on each bind and
 * passing the tapped item to the onClick callback.
 */
package com.telnolia.sarkarinaukri24

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class JobAdapter(
    private val items: List<JobItem>,
    private val onClick: (JobItem) -> Unit
) : RecyclerView.Adapter<JobAdapter.JobVH>() {

    class JobVH(view: View) : RecyclerView.ViewHolder(view) {
        val tvCategory: TextView = view.findViewById(R.id.tvCategory)
        val tvDate: TextView     = view.findViewById(R.id.tvDate)
        val tvTitle: TextView    = view.findViewById(R.id.tvJobTitle)
        val tvDesc: TextView     = view.findViewById(R.id.tvJobDesc)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): JobVH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_job_card, parent, false)
        return JobVH(view)
    }

    override fun onBindViewHolder(holder: JobVH, position: Int) {
        val item = items[position]
        holder.tvCategory.text = item.category
        holder.tvDate.text     = item.date
        holder.tvTitle.text    = item.title
        holder.tvDesc.text     = item.description
        // The listener is set again on every bind, so a recycled card reports its current item.
        holder.itemView.setOnClickListener { onClick(item) }
    }

    override fun getItemCount(): Int = items.size
}
