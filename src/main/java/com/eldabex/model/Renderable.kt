/*
 * Marker type with no members; Event implements it.
 */
package com.eldabex.model

interface Renderable
