package com.nordara.onstation

/**
 * Holder for the activity's permission flows; MainActivity keeps a slot for one.
 */
class PermissionsHandler
