package com.velralix.velralix_abookn;

/**
 * Advertising helper of the larger program; CustomFirebaseMessagingService only declares a field
 * of this type.
 */
public class XidAdvertise {
}
