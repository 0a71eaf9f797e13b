/*
 * Injectable with no members or state; Hilt builds it without any binding.
 */
package com.ae.common.device

import javax.inject.Inject

class DeviceHelper @Inject constructor()
