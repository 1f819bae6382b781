/*
 * Recycler row holder keeping a section item binding, whose root is the row.
 */
package com.ralnotor.troposphere.actionbar.sectionfilter

import androidx.recyclerview.widget.RecyclerView

import com.ralnotor.troposphere.actionbar.databinding.SectionItemBinding

class Holder(val binding: SectionItemBinding) : RecyclerView.ViewHolder(binding.root)
