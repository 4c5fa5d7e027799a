/*
 * Three fixed action values, Pause, Resume and Stop, for the home flow.
 */
package it.draroza.car2.feature.lavoro

enum class HomeAction { Pause, Resume, Stop }
