package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.AbsFinAppletState

/*
 * The loading steps a progress event switches to (FinAppletStateManager.transitionState): each is
 * current while its step runs, so the state tells which step the launch is at.
 */

class GetAppletInfoState(host: Host) : AbsFinAppletState(host)

class GetFrameworkInfoState(host: Host) : AbsFinAppletState(host)

class DownloadAppletState(host: Host) : AbsFinAppletState(host)

class UnzipAppletState(host: Host) : AbsFinAppletState(host)

class DownloadFrameworkState(host: Host) : AbsFinAppletState(host)

class UnzipFrameworkState(host: Host) : AbsFinAppletState(host)

class DownloadSubPackageState(host: Host) : AbsFinAppletState(host)

class UnzipSubPackageState(host: Host) : AbsFinAppletState(host)
