/*
 * Holds one job listing as five plain strings, compared by value.
 */
package com.telnolia.sarkarinaukri24

data class JobItem(
    val title: String,
    val description: String,
    val url: String,
    val category: String,
    val date: String
)
