/*
 * Turns a fixed list of SearchSection values into RecyclerView rows using SectionItemBinding;
 * every row's handler is the supplied listener, so row taps reach it directly.
 */
package com.ralnotor.troposphere.actionbar.sectionfilter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ralnotor.troposphere.actionbar.SearchSection
import com.ralnotor.troposphere.actionbar.databinding.SectionItemBinding

class FilterAdapter(
    private val sections: List<SearchSection>,
    private val listener: OnSectionSelectedListener
) : RecyclerView.Adapter<Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = SectionItemBinding.inflate(inflater, parent, false)
        // The handler is set once per created holder; rebinding only swaps the section.
        binding.handler = listener
        return Holder(binding)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val section = sections[position]
        holder.binding.section = section
        // Applies the new section right away, so a recycled row does not show its old section.
        holder.binding.executePendingBindings()
    }

    override fun getItemCount() = sections.size

}
