/*
 * Names the states a media load or playback can be in.
 */
package com.meltalio.beautifulwallpapershdfree

enum class MediaState {
    SUCCESS,ERROR,LOADING,PLAYING,COMPLETED
}
