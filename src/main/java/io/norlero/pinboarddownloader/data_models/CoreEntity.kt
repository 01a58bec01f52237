package io.norlero.pinboarddownloader.data_models

/**
 * What a Pinterest page or feed is about: a Board, Section, Pin, User or SearchEntity.
 */
interface CoreEntity
