/*
 * Finds, downloads, unzips and tracks the code packages of an applet: the main package named
 * "__APP__" and its subpackages. Callers pass a page path to getPackagesByPath or initPackages,
 * which match it to a package through a page index built on first use. getPackage then picks one
 * source for that package: local assets, a file supplied by the host, an already unzipped folder,
 * a stream-load cache file or a fresh download. Unzipping into the applet source folder ends in
 * unzipPackageWithFiles. Games use getGameEntryPackage and downloadModule instead. Progress codes
 * 101 to 104 carry "name" or "name&size" strings, and reportSubpackageEvent turns them into
 * events.
 */
package com.syvonix.lib.applet.internal.packages

import android.app.Activity
import android.text.TextUtils
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.cache.AppletCache
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.DeviceInfo
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.ext.getResourcePath
import com.syvonix.lib.applet.modules.ext.isInvalid
import com.syvonix.lib.applet.modules.ext.isNotEmpty
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.orFalse
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.log.logOfflinePackage
import com.syvonix.lib.applet.modules.offline_package.AbsOfflinePackageFactory
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.UnzipCallback
import com.syvonix.lib.applet.utils.ZipUtils
import org.json.JSONObject
import java.io.File

/**
 * Serves one applet. Every path and package list is read from the host's current finAppInfo and
 * appConfig, and the activity supplies assets, strings and storage context.
 */
class PackageManager2(
    private val activity: Activity,
    private val host: Host
) {

    /**
     * Maps each package name to its page paths with the file suffix removed. loadPackagePages
     * builds it once, packagesLoaded guards it, and nothing rebuilds it, so a package list that
     * changes after the first path lookup is not reflected.
     */
    private val pagesByPackage = HashMap<String, HashSet<String>>()
    /**
     * Set to true after the first index build, even when the package list was null and the index
     * stayed empty.
     */
    private var packagesLoaded = false

    /**
     * Holds the package names reported through onPackageJSLoad and onPackageJSLoaded. The set is
     * lazy, so it is only allocated on first use.
     */
    private val loadedPackageJSsLazy = lazy { hashSetOf<String>() }
    /**
     * Holds the names reported as completed. isPackageLoadCompleted and areAllPackageJSsLoaded
     * read it.
     */
    private val loadCompletedPackageJSsLazy = lazy { hashSetOf<String>() }
    /**
     * getPackage answers at once for any name in this set. No code here adds to it, so it is
     * filled from outside through the public loadedPackageNames.
     */
    private val loadedPackageNamesLazy = lazy { hashSetOf<String>() }
    /**
     * Created only when the host config names an offline package factory class, and null
     * otherwise. With a null factory, loadOfflinePackage reports error 13018 for packages that
     * have no archive on disk.
     */
    private val localPackageFactoryLazy = lazy {
        host.finAppConfig.offlinePackageFactoryClass?.let {
            AbsOfflinePackageFactory.create(it)
        }
    }

    companion object {

        /**
         * Name of the subpackage config file as it appears inside an archive. unzipPackage maps it
         * to a per-package name.
         */
        fun getSubPackageConfigFileName() = "__subPackageConfig.json"

        /**
         * For a package named "pkgA" this gives "pkgA_subPackageConfig.json". unzipPackage passes
         * it as the target name for the archive's shared config file.
         */
        fun getSubPackageConfigJsonFileName(pkg: Package) = "${pkg.name}_subPackageConfig.json"

        /**
         * For "pkgA" this gives "pkgA_appservice.app.js", the per-package target for the archive's
         * appservice.app.js.
         */
        fun getAppServiceAppJSFileName(pkg: Package) = "${pkg.name}_appservice.app.js"

        /**
         * 检测目录下是否不存在以“finUnZippedPackInfo”开头的文件
         */
        fun isNotUnzipped(sourceDir: File): Boolean {
            // list() is null when the folder is missing. The loop is then skipped and the result
            // is true, so a missing folder counts as not unzipped. A marker left by any package is
            // enough to return false.
            sourceDir.list()?.forEach {
                if (it.startsWith("finUnZippedPackInfo"))
                    return false
            }
            return true
        }

        /**
         * 检查主包或独立分包是否未解压
         */
        fun isNotAppOrIndependent(sourceDir: File): Boolean {
            // Only markers whose names also contain "__APP__" or "independent" count. Example: a
            // marker named for a plain subpackage alone leaves the result true.
            sourceDir.list()?.forEach {
                if (it.startsWith("finUnZippedPackInfo")
                    && (it.contains("__APP__") || it.contains("independent"))
                )
                    return false
            }
            return true
        }

        /**
         * The key AppletCache opens an encrypted applet's files with. The store serves packages
         * plain here (AppletCache counts none as encrypted), so there is no key.
         */
        fun getEncryptKey(): String = ""
    }

    /**
     * downloadModule returns this. from is 0 when no package root matched, 1 when the module came
     * from the cache file or a local zip, and 2 when a download was started. localZipSize is the
     * local zip length, set only in the local-zip case.
     */
    data class GameSubpackageTaskInfo(var from: Int, var localZipSize: Int) {
        companion object
    }

    /**
     * These getters read the host on every access, so they always follow the host's current config
     * and app info.
     */
    private val appConfig
        get() = host.appConfig

    private val downloader
        get() = host.finContext.getPackageDownloader()

    private val finAppInfo
        get() = host.finAppInfo

    private val packages
        get() = finAppInfo.packages

    /**
     * Delegated to the lazy above. Reading it creates the factory on first access.
     */
    private val localPackageFactory: AbsOfflinePackageFactory? by localPackageFactoryLazy
    private val loadedPackageJSs by loadedPackageJSsLazy
    private val loadCompletedPackageJSs by loadCompletedPackageJSsLazy
    /**
     * Public so that code outside the class can mark packages as loaded, which makes getPackage
     * skip them.
     */
    val loadedPackageNames by loadedPackageNamesLazy

    /**
     * True only when the package list is non-null and has at least one entry.
     */
    val hasPackages: Boolean
        get() = !packages.isNullOrEmpty()

    /**
     * The main package is known only by the exact name "__APP__". Its root or pages play no part.
     */
    fun isAppPackage(pack: Package) = pack.name == "__APP__"

    /**
     * The folder is keyed by store name, framework version and appId. Unzipping the main package
     * and its subpackages writes into it.
     */
    fun getMiniAppSourceDir(): File {
        return StorageUtil.getMiniAppSourceDir(
            activity,
            finAppInfo.finStoreConfig.storeName,
            finAppInfo.frameworkVersion,
            finAppInfo.appId
        )
    }

    /**
     * Builds pagesByPackage. Each page goes through the plugin URL rewrite, then loses one known
     * suffix. Example: "pages/a/index.webview.js" becomes "pages/a/index". Packages or page lists
     * that are null are skipped.
     */
    private fun loadPackagePages() {
        packages?.forEach {
            it?.pages
                ?.let { arr ->
                    val pages = arr.map { rawPath ->
                        appConfig.replacePluginUrl(rawPath)
                    }.map { path ->
                        when {
                            path.endsWith(".html") -> path.removeSuffix(".html")
                            path.endsWith(".webview.js") -> path.removeSuffix(".webview.js")
                            path.endsWith(".appservice.js") -> path.removeSuffix(".appservice.js")
                            else -> path
                        }
                    }.toHashSet()
                    // A package with a null name is left out of the index. If two packages share a
                    // name, the later one replaces the earlier entry.
                    it.name?.let { name -> pagesByPackage[name] = pages }
                }
        }
        packagesLoaded = true
    }

    /**
     * Looks up the preload rule for the page and sends a first report listing the requested names.
     * If the network rule allows it, the method loads each resolvable package in the background
     * and, once every entry has settled, sends one success report and one fail report.
     */
    fun preDownloadSubpackages(pagePath: String?) {
        FLog.d("PackageManager", "checkPreDownloadSubpackages $pagePath")
        if (!hasPackages) {
            return
        }
        val preloadRuleItem = appConfig.getPreloadRuleItem(pagePath)
        FLog.d("PackageManager", "checkPreDownloadSubpackages preloadRuleItem : ${preloadRuleItem}")
        // With no rule for this page, nothing is reported to the JS side.
        preloadRuleItem ?: return
        val packages = preloadRuleItem.packages
        FLog.d("PackageManager", "checkPreDownloadSubpackages packages : ${packages}")
        if (packages.isNullOrEmpty()) return

        // Every report goes to the service JS bridge as an "onPreloadSubpackages" event whose
        // payload is {"msg": text}.
        fun reporter(msg: String) {
            host.sendToServiceJSBridge(
                "onPreloadSubpackages",
                JSONObject().put("msg", msg).toString(),
                0,
                null
            )
        }

        // This first report goes out before the network check, so a failed WiFi check is always
        // preceded by the list of requested names.
        reporter(preloadRuleItem.packages.joinToString())

        val preDownloadPackageNames = mutableListOf<String>()
        val preDownloadPackages = mutableListOf<Package>()
        // Splits the requested names into those findPackage cannot resolve, which count as
        // failures later, and the packages it can resolve.
        packages.forEach {
            val pack = findPackage(it)
            if (pack == null) {
                preDownloadPackageNames.add(it)
            }
            pack?.let { pack ->
                preDownloadPackages.add(pack)
            }
        }
        FLog.d("PackageManager", "checkPreDownloadSubpackages preDownloadPackages : ${preDownloadPackages}")

        // A rule with network "wifi" stops the whole preload off WiFi. The message names the
        // current network type, or "none" when it is unknown.
        if (preloadRuleItem.network == "wifi" && !DeviceInfo.isWifi(activity)) {
            FLog.d("PackageManager", "checkPreDownloadSubpackages current network is not WiFi")
            reporter("fail: network type does not match, '${DeviceInfo.getNetworkType(activity) ?: "none"}' !== 'wifi'")
            return
        }

        // The total counts every requested entry, including unresolved ones. Example: with 3 names
        // and 1 unknown, the unknown one is counted as failed first, and the summary goes out
        // after the other two getPackage callbacks return.
        val packageSize = packages.size
        val packageLoadSuccess = mutableListOf<String>()
        val packageLoadFail = mutableListOf<String>()
        // Called once per entry. The summary is built only when successes plus failures reach the
        // total.
        val loadFinishHandler = { name: String, success: Boolean ->
            if (success) {
                packageLoadSuccess.add(name)
            } else {
                packageLoadFail.add(name)
            }
            if (packageLoadSuccess.size + packageLoadFail.size >= packageSize) {
                val preLoadSuccess = mutableListOf<String>()
                val preLoadFail = mutableListOf<String>()
                // The summary re-resolves each requested name and checks the resolved package's
                // name against the success list. It reports the names as they were requested, so a
                // root such as "sub/" is listed under that spelling.
                packages.forEach {
                    val pack = findPackage(it)
                    if (pack != null) {
                        if (packageLoadSuccess.contains(pack.name)) {
                            preLoadSuccess.add(it)
                        } else {
                            preLoadFail.add(it)
                        }
                    } else {
                        preLoadFail.add(it)
                    }
                }
                if (preLoadSuccess.isNotEmpty()) {
                    reporter("${preLoadSuccess.joinToString()} success")
                }
                if (preLoadFail.isNotEmpty()) {
                    reporter("${preLoadFail.joinToString()} fail")
                }
            }
        }

        // Runs in the background. Unresolved names are settled before any package load starts.
        runAsync {
            preDownloadPackageNames.forEach {
                loadFinishHandler(it, false)
            }
            preDownloadPackages.forEach { pack ->
                val packName = pack.name ?: ""
                getPackage(pack, object : FinSimpleCallback<Package>() {
                    override fun onSuccess(result: Package) {
                        loadFinishHandler(packName, true)
                    }

                    override fun onError(code: Int, error: String?) {
                        loadFinishHandler(packName, false)
                    }
                })
            }
        }
    }


    /**
     * Matches a package whose name or root equals the input, or equals the input with a trailing
     * "/" replaced by "_". Example: "sub/" also tries "sub_", while "sub" is compared only as
     * given. Null or blank input returns null.
     */
    fun findPackage(nameOrRoot: String?): Package? {
        if (nameOrRoot.isNullOrBlank()) {
            return null
        }

        val nameOrRootFind =
            if (nameOrRoot.endsWith("/")) {
                nameOrRoot.removeSuffix("/") + "_"
            } else {
                nameOrRoot
            }
        FLog.d(
            "PackageManager",
            "checkPreDownloadSubpackages nameOrRoot : ${nameOrRoot} ; nameOrRootFind : ${nameOrRootFind}"
        )
        return packages?.firstOrNull {
            it?.name == nameOrRoot || it?.root == nameOrRoot || it?.name == nameOrRootFind || it?.root == nameOrRootFind
        }
    }

    /**
     * Normalizes the path with getResourcePath and builds the page index on first use. It returns
     * the first package whose page set holds the path, taken in HashMap order, so if a page
     * appears in two packages the choice is unspecified.
     */
    fun findPackageByPath(path: String?): Package? {
        val resourcePath = path.getResourcePath()
        if (resourcePath.isBlank()) return null
        if (!packagesLoaded) {
            loadPackagePages()
        }
        pagesByPackage.forEach { (name, pages) ->
            if (pages.contains(resourcePath)) {
                // The index only holds names, so the package object is looked up again in the
                // current list by that name.
                packages!!.firstOrNull { it?.name == name }?.let { return it }
            }
        }
        return null
    }

    /**
     * True only for a non-blank name that onPackageJSLoadCompleted has recorded.
     */
    fun isPackageLoadCompleted(packageName: String?): Boolean {
        if (packageName.isNullOrBlank()) return false
        return loadCompletedPackageJSs.contains(packageName)
    }

    fun onPackageJSLoad(name: String?) {
        if (name.isNullOrBlank()) return

        // add returns false for a name already present, so the log line only appears when the set
        // grows.
        if (loadedPackageJSs.add(name)) {
            FLog.d("PackageManager", "onPackageJSLoad $loadedPackageJSs")
        }
    }

    fun onPackageJSLoadCompleted(names: List<String>?) {
        if (names.isNullOrEmpty()) return

        if (loadCompletedPackageJSs.addAll(names)) {
            FLog.d("PackageManager", "onPackageJSLoadCompleted $loadCompletedPackageJSs")
        }
    }

    /**
     * An empty or null list gives false, not the vacuous true that containsAll would give.
     */
    fun areAllPackageJSsLoaded(names: List<String>?): Boolean {
        if (names.isNullOrEmpty()) return false

        return loadCompletedPackageJSs.containsAll(names)
    }

    /**
     * The bulk form of onPackageJSLoad, writing to the same set.
     */
    fun onPackageJSLoaded(names: List<String>?) {
        if (names.isNullOrEmpty()) return

        if (loadedPackageJSs.addAll(names)) {
            FLog.d("PackageManager", "onPackageJSLoad $loadedPackageJSs")
        }
    }

    /**
     * The archive path is the archive folder plus pack.filename, or "<name>.zip" when filename is
     * blank. Passing finAppInfo resolves the folder of that app instead of the current one.
     */
    fun getPackageFile(pack: Package, finAppInfo: FinAppInfo? = null): File {
        val zipName = run {
            val filename = pack.filename
            if (filename.isNullOrBlank()) {
                "${pack.name}.zip"
            } else {
                filename
            }
        }
        val dir =
            StorageUtil.getMiniAppArchiveDir(activity, finAppInfo ?: this.finAppInfo)
        return File(dir, zipName)
    }

    fun isUnzipped(pack: Package?): Boolean {
        return StorageUtil.isPackageUnzipped(activity, finAppInfo, pack)
    }

    /**
     * Returns the first non-null package named "__APP__", or null when the list is missing or has
     * none.
     */
    fun getAppPackage(): Package? = packages?.find { it != null && isAppPackage(it) }

    /**
     * Unzips one package into the applet source folder. If another unzip already left a marker
     * there, the view HTML files are excluded so they are not overwritten. If the main package or
     * an independent package was unzipped, the shared framework JS files are excluded as well.
     */
    private fun unzipPackage(
        pack: Package,
        target: File,
        callback: FinCallback<Package>
    ) {
        // Code 1 is not one of the codes reportSubpackageEvent handles, so it only reaches the
        // caller.
        callback.onProgress(
            1,
            "unzipPackageSyncWithoutDuplicate start"
        )
        val refuseFileStringList = mutableListOf<String>()
        val sourceDir = getMiniAppSourceDir().apply {
            if (!isNotUnzipped(this)) {
                refuseFileStringList.add("view-lazy.html")
                refuseFileStringList.add("view.html")
            }
            if (!isNotAppOrIndependent(this)) {
                refuseFileStringList.add("common.app.js")
                refuseFileStringList.add("pageframe.js")
                refuseFileStringList.add("webview.app.js")
            }
        }

        // The archive's shared config file and appservice file are passed with per-package target
        // names, so different packages do not share those two file names.
        val extraFiles = mapOf(
            "__subPackageConfig.json" to getSubPackageConfigJsonFileName(pack),
            "appservice.app.js" to getAppServiceAppJSFileName(pack)
        )
        unzipPackageWithFiles(
            pack,
            target,
            sourceDir,
            extraFiles,
            refuseFileStringList,
            object : FinCallback<Any> {
                override fun onError(code: Int, error: String?) {
                    // The archive is deleted on failure, so the next call finds no file and
                    // downloads or copies it again instead of reusing it.
                    target.delete()
                    callback.onError(code, error)
                }

                override fun onProgress(code: Int, error: String?) {
                    callback.onProgress(code, error)
                }

                override fun onSuccess(result: Any?) {
                    callback.onSuccess(pack)
                }
            })
    }

    /**
     * Reports code 103 with the package name, then unzips. The password is pack.password, or by
     * default the MD5 of "miniprogram" followed by the appId. On success it writes a marker file
     * and reports code 104. On failure it reports 13005 with a localized message, and the unzip
     * message only reaches the log.
     */
    private fun unzipPackageWithFiles(
        pack: Package,
        archiveFile: File,
        targetDir: File,
        extraFiles: Map<String, String>?,
        excludeFiles: List<String>?,
        callback: FinCallback<Any>
    ) {
        val packName = pack.name.orEmpty()
        callback.onProgress(103, packName)
        ZipUtils.unzip(
            archiveFile.absolutePath,
            targetDir.absolutePath,
            pack.password.orDefault(MD5Utils.getMD5String("miniprogram${finAppInfo.appId}")),
            extraFiles,
            excludeFiles,
            object : UnzipCallback {
                override fun onSuccess() {
                    val archiveName = archiveFile.name
                    FLog.d("PackageManager", "unzipFile onSuccess $archiveName")

                    // Creates the per-package marker in the target folder. createNewFile leaves an
                    // existing marker in place.
                    File(targetDir, StorageUtil.getUnzippedInfoFileName(pack)).createNewFile()
                    // The size is the archive's byte length, for example "sub&20480".
                    // reportSubpackageEvent splits this at the "&".
                    callback.onProgress(104, "$packName&${archiveFile.length()}")
                    callback.onSuccess(null)
                }

                override fun onFailure(message: String?) {
                    val archiveName = archiveFile.name
                    FLog.d("PackageManager", "unzipFile onFailure $archiveName : $message")
                    callback.onError(
                        13005,
                        activity.getString(R.string.fin_applet_error_code_subpackage_unzip_failed)
                    )
                }
            }
        )
    }

    /**
     * Used for applets whose packages ship in the APK assets. An unzipped package succeeds at
     * once. Otherwise the method copies "<name>.zip" from assets to the archive path, if no file
     * is there yet, and then unzips it.
     */
    private fun getLocalPackage(
        pack: Package,
        callback: FinCallback<Package>
    ) {
        if (isUnzipped(pack)) {
            callback.onSuccess(pack)
        } else {
            val target = getPackageFile(pack)
            if (!target.exists()) {
                try {
                    // The asset is looked up by package name, while the copy target comes from
                    // getPackageFile, which uses pack.filename when it is set.
                    val fileName = "${pack.name}.zip"
                    val inputStream = activity.assets.open(fileName)
                    FileUtils2.writeStreamToFile(inputStream, target.absolutePath)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Any failure to open or copy the asset is reported as 13020, and no unzip is
                    // tried.
                    callback.onError(
                        13020,
                        activity.getString(R.string.fin_applet_error_code_get_local_subpackage_file_failed)
                    )
                    return
                }
            }
            unzipPackage(pack, target, callback)
        }
    }

    /**
     * The entry route for games. For a non-game the method returns without calling the callback.
     * It reuses the stream-load cache file when one exists and the package has a ftpkgUrl,
     * otherwise it reuses a checked local zip, and as a last resort it downloads.
     */
    private fun getGameEntryPackage(callback: FinCallback<List<Package>>) {
        if (!finAppInfo.isGame) return
        if (packages.isNullOrEmpty()) {
            callback.onError(
                13001,
                activity.getString(R.string.fin_applet_page_not_found_notice).orDefault()
            )
            return
        }

        var mainPackage: Package? = null
        val startParams = finAppInfo.startParams
        FLog.d("PackageManager", "getGameEntryPackage startParams=$startParams")
        // Both branches pick the first package named "__APP__". The startParams branch differs
        // only in its logging.
        if (startParams != null) {
            FLog.d(
                "PackageManager",
                "getGameEntryPackage path=${startParams.pageURL} packages.size=${packages!!.size}"
            )
            for (pkg in packages!!) {
                if (pkg == null) continue
                FLog.d("PackageManager", "getGameEntryPackage pkg=$pkg")
                if (pkg.name == "__APP__") {
                    mainPackage = pkg
                    break
                }
            }
        } else {
            mainPackage = packages!!.firstOrNull { it?.name == "__APP__" }
        }

        FLog.d("PackageManager", "getGameEntryPackage mainPkg=$mainPackage")
        // With no main package, the error code is -3 and the message is the game-specific one.
        mainPackage ?: run {
            callback.onError(
                -3,
                activity.getString(R.string.fin_game_no_entry_package)
            )
            return
        }
        val target = getPackageCacheFile(mainPackage.name)
        // The cache route needs both an existing cache file and a non-empty ftpkgUrl.
        if (target.exists() && mainPackage.ftpkgUrl.isNotEmpty()) {
            val unzippedInfo =
                StorageUtil.getStreamLoadUnzippedInfo(
                    activity,
                    finAppInfo.finStoreConfig.storeName,
                    finAppInfo.frameworkVersion,
                    mainPackage.name.orEmpty(),
                    finAppInfo.appId
                )
            val stFile = getPackageStorageFile(mainPackage.name)
            // A non-empty staged file replaces the cache file only when its recorded SHA-256
            // matches the package. Otherwise it is deleted. In both cases success is reported with
            // the existing cache file.
            if (unzippedInfo != null && stFile.exists() && stFile.length() > 0L) {
                if (mainPackage.ftpkgSha256 == unzippedInfo.appFtpkgSha256) {
                    stFile.renameTo(target)
                } else {
                    stFile.delete()
                }
            }
            // Resets AppletCache and turns on the extended package cache for this appId before
            // returning the main package.
            AppletCache.reset()
            AppletCache.setExtendPkgCacheEnabled(finAppInfo.appId, true)
            callback.onSuccess(listOf(mainPackage))
            return
        }

        // pack.filename must be non-null here, because the !! throws otherwise.
        val zipFile = File(
            StorageUtil.getMiniAppArchiveDir(
                activity,
                finAppInfo
            ), mainPackage.filename!!
        )

        val targetSourceDir = File(appConfig.getMiniAppSourcePath(activity))
        // Deletes the whole source folder, files before their folders, before any unzip. This also
        // happens when the code below goes on to download.
        targetSourceDir.walkBottomUp().forEach { it.delete() }
        // A local zip is reused only if its MD5 matches fileMd5 and the package has no ftpkgUrl.
        // Every other case deletes the zip and downloads.
        if (zipFile.exists() && mainPackage.fileMd5 == FileUtil.getFileMd5(zipFile)) {
            if (mainPackage.ftpkgUrl.isNullOrEmpty()) {
                unzipPackageWithFiles(
                    mainPackage,
                    zipFile,
                    targetSourceDir,
                    null,
                    null,
                    object : FinCallback<Any> {
                        override fun onSuccess(result: Any?) {
                            FLog.d("PackageManager", "getGameEntryPackage unzip onSuccess result=$result")
                            callback.onSuccess(listOf(mainPackage))
                        }

                        override fun onError(code: Int, error: String?) {
                            FLog.d("PackageManager", "getGameEntryPackage unzip onError($code, $error)")
                            callback.onError(code, error)
                        }

                        override fun onProgress(code: Int, error: String?) {
                            callback.onProgress(code, error)
                        }
                    })
                return
            }
        }
        if (zipFile.exists()) {
            zipFile.delete()
        }
        downloader.downloadAppInfo(finAppInfo, mainPackage,
            object : FinSimpleCallback<File>() {
                override fun onSuccess(result: File) {
                    FLog.d("PackageManager", "getGameEntryPackage download onSuccess result=$result")
                    // With the extended cache on, success only requires the cache file to exist
                    // after the download, and the downloaded file is not unzipped.
                    if (AppletCache.isExtendPkgCacheEnabled(finAppInfo.appId)) {
                        val targetFile = getPackageCacheFile(mainPackage.name)
                        if (targetFile.exists()) {
                            callback.onSuccess(listOf(mainPackage))
                        } else {
                            callback.onError(
                                9000,
                                activity.getString(R.string.fin_applet_error_code_subpackage_file_not_exist)
                            )
                        }
                    } else {
                        unzipPackageWithFiles(
                            mainPackage,
                            result,
                            targetSourceDir,
                            null,
                            null,
                            object : FinCallback<Any> {
                                override fun onSuccess(result: Any?) {
                                    FLog.d(
                                        "PackageManager",
                                        "getGameEntryPackage download unzip onSuccess result=$result"
                                    )
                                    callback.onSuccess(listOf(mainPackage))
                                }

                                override fun onError(code: Int, error: String?) {
                                    FLog.d(
                                        "PackageManager",
                                        "getGameEntryPackage download unzip onError($code, $error)"
                                    )
                                    callback.onError(code, error)
                                }

                                override fun onProgress(code: Int, error: String?) {
                                    callback.onProgress(code, error)
                                }
                            })
                    }
                }

                override fun onError(code: Int, error: String?) {
                    FLog.d(
                        "PackageManager",
                        "getGameEntryPackage download onError($code, $error)"
                    )
                    callback.onError(code, error)
                }

                override fun onProgress(code: Int, error: String?) {
                    callback.onProgress(code, error)
                }
            })
    }

    /**
     * Loads a package for a local applet. It uses an unzipped folder, or an archive already on
     * disk, or asks the host's factory for the file. A null file, a failed check or a host error
     * triggers a retry while the factory allows retries.
     */
    private fun loadOfflinePackage(
        pack: Package,
        callback: FinCallback<Package>
    ) {
        // When the error has no message, the localized default for a failed subpackage download is
        // used.
        fun onLoadError(code: Int, error: String?) {
            val errorMsg = error
                ?: activity.getString(R.string.fin_applet_error_code_download_applet_subpackage_failed).orDefault()
            callback.onError(code, errorMsg)
        }

        // Calls itself for each retry. It does nothing when there is no factory.
        fun loadPackageFile(archiveFile: File) {
            localPackageFactory?.let { factory ->
                factory.getPackageFile(activity, finAppInfo, pack, object : FinCallback<File> {
                    override fun onSuccess(file: File?) {
                        if (file == null) {
                            logOfflinePackage("从宿主应用获取的分包文件为null")
                            // The count is kept by the factory for each package, and retries run
                            // while it is below 3. Example: counts 0, 1 and 2 retry, count 3
                            // reports 13019, so there are at most four calls. The count is cleared
                            // on final success or failure.
                            if (factory.retryIfError() && factory.getPackageRetryCount(pack) < 3) {
                                factory.recordPackageRetryCount(pack)
                                loadPackageFile(archiveFile)
                            } else {
                                onLoadError(
                                    13019,
                                    activity.getString(R.string.fin_applet_error_code_get_subpackage_from_host_null)
                                )
                                factory.removePackageRetryCount(pack)
                            }
                            return
                        }
                        val checkResult = factory.verifyPackageFile(pack, file)
                        if (checkResult.isFailed().orFalse()) {
                            logOfflinePackage("从宿主应用获取的分包文件验证失败")
                            if (factory.retryIfError() && factory.getPackageRetryCount(pack) < 3) {
                                factory.recordPackageRetryCount(pack)
                                loadPackageFile(archiveFile)
                            } else {
                                onLoadError(checkResult.getErrorCode(), checkResult.getErrorMsg())
                                factory.removePackageRetryCount(pack)
                            }
                            return
                        }

                        logOfflinePackage("从宿主应用获取分包文件成功，开始解压并加载")
                        // The host file is copied over the archive path, replacing any existing
                        // file, before unzipping. The retry count is cleared right after the unzip
                        // starts.
                        file.copyTo(archiveFile, true)
                        unzipPackage(pack, archiveFile, callback)
                        factory.removePackageRetryCount(pack)
                    }

                    // Progress from the host factory is dropped.
                    override fun onProgress(code: Int, error: String?) {
                    }

                    override fun onError(code: Int, error: String?) {
                        logOfflinePackage("宿主应用执行error回调：$error")
                        if (factory.retryIfError() && factory.getPackageRetryCount(pack) < 3) {
                            factory.recordPackageRetryCount(pack)
                            loadPackageFile(archiveFile)
                        } else {
                            onLoadError(code, error)
                            factory.removePackageRetryCount(pack)
                        }
                    }
                })
            }
        }

        logOfflinePackage("尝试获取分包：${pack.filename}")
        // The checks run from cheapest to most costly: unzipped folder, then archive on disk, then
        // the host factory.
        if (isUnzipped(pack)) {
            logOfflinePackage("分包文件解压后的目录及相关文件已存在，开始加载")
            callback.onSuccess(pack)
        } else {
            logOfflinePackage("分包文件解压后的目录及相关文件不存在，开始检查分包文件")
            val archiveFile = getPackageFile(pack)
            if (archiveFile.exists()) {
                logOfflinePackage("分包文件已存在，开始解压并加载")
                unzipPackage(pack, archiveFile, callback)
            } else {
                logOfflinePackage("分包文件不存在，开始从宿主应用获取")
                if (localPackageFactory == null) {
                    logOfflinePackage("宿主应用分包工厂类实例化失败，错误")
                    onLoadError(
                        13018,
                        activity.getString(R.string.fin_applet_error_code_no_package_factory)
                    )
                }
                loadPackageFile(archiveFile)
            }
        }
    }

    /**
     * Synchronized on this instance. The lock only covers the call itself, not the download or
     * unzip callbacks that arrive later. Local-asset and local applets leave early for their own
     * loaders.
     */
    @Synchronized
    fun getPackage(pack: Package, callback: FinCallback<Package>) {
        if (finAppInfo.isLocalAssetsApplet) {
            return getLocalPackage(pack, callback)
        }

        if (finAppInfo.isLocalApplet) {
            return loadOfflinePackage(pack, callback)
        }

        // A package with no name is reported as a missing file, error 9000.
        if (pack.name.isNullOrEmpty()) {
            callback.onError(
                9000,
                activity.getString(R.string.fin_applet_error_code_subpackage_file_not_exist)
            )
            return
        }

        if (loadedPackageNames.contains(pack.name)) {
            callback.onSuccess(pack)
            return
        }

        val target = getPackageFile(pack)
        val isDownloaded = target.exists()
        // A plain zip that is present and unzipped counts as ready, with no MD5 check.
        if (isDownloaded && (pack.ftpkgUrl.isNullOrEmpty()) && isUnzipped(pack)) {
            callback.onSuccess(pack)
            return
        }

        // Any package with a ftpkgUrl turns the extended cache on for the whole appId, which also
        // affects later calls for other packages.
        if (pack.ftpkgUrl.isNotEmpty()) {
            AppletCache.setExtendPkgCacheEnabled(finAppInfo.appId, true)
        }
        // The MD5 of the archive is used only when the extended cache is off. It is null or blank
        // when the file is missing, which forces a download below.
        val ctsFileMd5 = FileUtil.getFileMd5(target)

        var usePreDownloadFtpkg = false
        var ftpkgSha256 = ""
        val supportExtendPkgCache = AppletCache.isExtendPkgCacheEnabled(finAppInfo.appId)
        // A non-empty staged file whose recorded SHA-256 matches the package is moved to the cache
        // file and used. A mismatched one is deleted. If there is no staged file, an existing
        // non-empty cache file is used.
        if (supportExtendPkgCache && pack.ftpkgSha256.isNotEmpty()) {
            val unzippedInfo =
                StorageUtil.getStreamLoadUnzippedInfo(
                    activity,
                    finAppInfo.finStoreConfig.storeName,
                    finAppInfo.frameworkVersion,
                    pack.name.orEmpty(),
                    finAppInfo.appId
                )
            ftpkgSha256 = unzippedInfo?.appFtpkgSha256.orEmpty()
            val stFile = getPackageStorageFile(pack.name)
            val targetFile = getPackageCacheFile(pack.name)
            usePreDownloadFtpkg = when {
                stFile.exists() && stFile.length() > 0L -> {
                    if (pack.ftpkgSha256 != ftpkgSha256) {
                        stFile.delete()
                        false
                    } else {
                        stFile.renameTo(targetFile)
                        true
                    }
                }

                targetFile.exists() && targetFile.length() > 0L -> {
                    true
                }

                else -> {
                    false
                }
            }

            if (usePreDownloadFtpkg) {
                AppletCache.reset()
            }
        }

        // With the extended cache, a download is needed unless a cached file is used and the
        // recorded SHA-256 is blank or matches. Example: cache file present but recorded hash
        // differs and is non-blank, so it downloads. Without the extended cache, it downloads when
        // the zip is missing, its MD5 is blank, or its MD5 differs.
        val needDownload = if (supportExtendPkgCache) {
            !usePreDownloadFtpkg || (pack.ftpkgSha256 != ftpkgSha256 && ftpkgSha256.isNotBlank())
        } else {
            !isDownloaded
                    || ctsFileMd5.isNullOrBlank()
                    || pack.fileMd5 != ctsFileMd5
        }

        FLog.d("PackageManager", "getPackage name:${pack.name} needDownload:$needDownload pack:$pack")
        if (needDownload) {
            // The old unzip marker is removed before downloading, so a stale unzip is not taken
            // for the new archive.
            val dir = StorageUtil.getUnzippedInfoFile(activity, finAppInfo, pack)
            if (dir != null && dir.exists()) {
                dir.delete()
            }
            val packName = pack.name ?: ""
            // Code 101 carries only the package name, and reportSubpackageEvent reports it as a
            // download start.
            callback.onProgress(101, packName)
            downloader.downloadAppInfo(
                finAppInfo,
                pack,
                object : FinSimpleCallback<File>() {
                    override fun onSuccess(result: File) {
                        // Code 102 carries "name&bytes" of the downloaded file.
                        callback.onProgress(
                            102,
                            "$packName&${result.length()}"
                        )
                        val target = getPackageFile(pack)
                        // 使用已下载缓存时下载完毕后只要文件存在即可
                        if (AppletCache.isExtendPkgCacheEnabled(finAppInfo.appId)) {
                            // The cache route checks only that the cache file exists. AppletCache
                            // is reset after either outcome.
                            if (getPackageCacheFile(pack.name).exists()) {
                                callback.onSuccess(pack)
                            } else {
                                callback.onError(
                                    9000,
                                    activity.getString(R.string.fin_applet_error_code_subpackage_file_not_exist)
                                )
                            }
                            AppletCache.reset()
                        } else if (target.exists()) {
                            // After a plain download, an unzipped package is returned as it is.
                            // Otherwise the new archive is unzipped.
                            if (isUnzipped(pack)) {
                                callback.onSuccess(pack)
                            } else {
                                unzipPackage(pack, target, callback)
                            }
                        } else {
                            callback.onError(
                                9000,
                                activity.getString(R.string.fin_applet_error_code_subpackage_file_not_exist)
                            )
                        }
                    }

                    override fun onError(code: Int, error: String?) {
                        callback.onError(code, error)
                    }
                })
        } else if (usePreDownloadFtpkg) {
            // The cached file chosen above needs no unzip.
            callback.onSuccess(pack)
        } else if (isUnzipped(pack)) {
            callback.onSuccess(pack)
        } else {
            // The archive passed the MD5 check but has not been unzipped.
            unzipPackage(pack, target, callback)
        }
    }

    /**
     * The stream-load staging file. getPackage and getGameEntryPackage check its recorded SHA-256
     * before moving it to the cache file path.
     */
    fun getPackageStorageFile(name: String?): File {
        return StorageUtil.getStreamLoadSubpackageDestFile(
            activity,
            finAppInfo.finStoreConfig.storeName,
            finAppInfo.frameworkVersion,
            finAppInfo.appId, name
        )
    }

    /**
     * The cache file path that the extended-cache checks test for existence after a download.
     */
    fun getPackageCacheFile(name: String?): File {
        return StorageUtil.getSubpackageFile(
            activity,
            finAppInfo.finStoreConfig.storeName,
            finAppInfo.frameworkVersion,
            finAppInfo.appId,
            name
        )
    }

    /**
     * A blank framework version is replaced with "0.0.0" here only. The other path helpers pass it
     * on unchanged.
     */
    fun getStreamLoadDir(): File {
        val frameworkVersion = finAppInfo.frameworkVersion.takeIf { !TextUtils.isEmpty(it) }
            ?: "0.0.0"
        return StorageUtil.getStreamLoadDir(
            activity,
            finAppInfo.finStoreConfig.storeName,
            frameworkVersion,
            finAppInfo.appId
        )
    }

    /**
     * Loads each asset package and calls onResult(true, null, null) once every package has
     * finished, whether it succeeded or failed. Errors only reach the log. With an empty list the
     * count never matches, so onResult is never called.
     */
    fun getLocalAssetsPackages(
        packages: List<Package>,
        onResult: (
            success: Boolean,
            error: Any?,
            action: (() -> Unit)?
        ) -> Unit
    ) {
        var count = 0
        fun increaseCount() {
            count++
            if (count == packages.size) {
                onResult(true, null, null)
            }
        }

        packages.forEach {
            getLocalPackage(it, object : FinCallback<Package> {
                override fun onProgress(code: Int, error: String?) {
                    FLog.d("PackageManager", "getLocalAssetsPackage onProgress $code, $error")
                }

                override fun onSuccess(result: Package?) {
                    FLog.d("PackageManager", "getLocalAssetsPackage onSuccess $result")
                    increaseCount()
                }

                override fun onError(code: Int, error: String?) {
                    FLog.e("PackageManager", "getLocalAssetsPackage onError $code, $error")
                    increaseCount()
                }

            })
        }
    }

    /**
     * Games go to getGameEntryPackage. Without packages, the result is an empty list if the path
     * exists as a file in the source folder. Otherwise the package is found by name or by page.
     * Main and independent packages load alone, and other subpackages load after the main package.
     */
    @Synchronized
    fun getPackagesByPath(
        path: String?,
        callback: FinCallback<List<Package>>,
        checkByName: Boolean = false,
        queryAppPackage: Boolean = true
    ) {
        val isGame = finAppInfo.isGame
        FLog.d("PackageManager", "getPackages path:$path isGame=$isGame")
        if (isGame) {
            getGameEntryPackage(callback)
            return
        }
        if (path.isNullOrBlank()) {
            callback.onError(
                13001,
                activity.getString(R.string.fin_applet_page_not_found_notice).orDefault()
            )
            return
        }

        val sourceDir = getMiniAppSourceDir()
        if (!hasPackages) {
            // With no package list, the page is looked up directly on disk under the source
            // folder.
            if (File(sourceDir, path).exists()) {
                callback.onSuccess(emptyList())
            } else {
                callback.onError(
                    13001,
                    activity.getString(R.string.fin_applet_page_not_found_notice).orDefault()
                )
            }
            return
        }

        // checkByName treats the path as a package name or root instead of a page path.
        val pack = if (checkByName) {
            findPackage(path)
        } else {
            findPackageByPath(path)
        }
        if (pack == null) {
            callback.onError(
                13001,
                activity.getString(R.string.fin_applet_page_not_found_notice).orDefault()
            )
            return
        }

        val isAppPackage = isAppPackage(pack)
        val independent = pack.independent ?: false
        FLog.d(
            "PackageManager",
            "getPackages isAppPackage=$isAppPackage independent=$independent"
        )
        fun loadSelf() {
            getPackage(pack, object : FinCallback<Package> {

                override fun onSuccess(result: Package?) {
                    callback.onSuccess(mutableListOf<Package>().apply {
                        add(pack)
                    })
                }

                override fun onProgress(code: Int, error: String?) {
                    callback.onProgress(code, error)
                }

                override fun onError(code: Int, error: String?) {
                    callback.onError(code, error)
                }
            })
        }

        // Main and independent packages need no other package, so the result holds only them.
        if (isAppPackage || independent) {
            loadSelf()
            return
        }

        val appPackage = getAppPackage()
        if (appPackage == null) {
            callback.onError(
                13001,
                activity.getString(R.string.fin_applet_page_not_found_notice).orDefault()
            )
            return
        }
        // The main package loads first, then the subpackage. A failure of either is passed on, and
        // success returns [main, sub].
        getPackage(appPackage, object : FinCallback<Package> {
            override fun onSuccess(result: Package?) {
                getPackage(pack, object : FinCallback<Package> {

                    override fun onSuccess(result: Package?) {
                        callback.onSuccess(mutableListOf<Package>().apply {
                            add(appPackage)
                            add(pack)
                        })
                    }

                    override fun onProgress(code: Int, error: String?) {
                        callback.onProgress(code, error)
                    }

                    override fun onError(code: Int, error: String?) {
                        callback.onError(code, error)
                    }
                })
            }

            override fun onProgress(code: Int, error: String?) {
                callback.onProgress(code, error)
            }

            override fun onError(code: Int, error: String?) {
                callback.onError(code, error)
            }
        })
    }

    /**
     * Handles a game module whose package root equals moduleName. The callback gets the cache file
     * or the unzipped entry folder, and the return value tells how the request was served. Each
     * matching package is processed, and the last match sets the return value.
     */
    fun downloadModule(
        moduleName: String,
        callback: FinCallback<File>
    ): GameSubpackageTaskInfo {
        var res = GameSubpackageTaskInfo(0, 0)
        packages?.forEach { pack ->
            if (pack != null && pack.root == moduleName) {
                val packageRootSourceDir = StorageUtil.getMiniAppArchiveDir(
                    activity,
                    finAppInfo
                )
                val zipFile = File(packageRootSourceDir, pack.filename!!)
                val targetSourceDir = File(appConfig.getMiniAppSourcePath(activity))
                val target = getPackageCacheFile(pack.name)
                // A package with a ftpkgUrl and an existing cache file is handed over directly as
                // that file.
                if (pack.ftpkgUrl.isNotEmpty() && target.exists()) {
                    callback.onSuccess(target)
                    res = GameSubpackageTaskInfo(1, 0)
                    return@forEach
                }
                // After the unzip, the callback gets targetSourceDir/root, not the archive.
                // pack.root must be non-null here.
                fun doUnzip(pack: Package, file: File, targetSourceDir: File) {
                    val entryFile = File(targetSourceDir, pack.root!!)
                    FLog.d(
                        "PackageManager",
                        "getGameSubpackage doUnzip entryFile=${entryFile.absolutePath}"
                    )
                    unzipPackageWithFiles(
                        pack,
                        file,
                        targetSourceDir,
                        null,
                        null,
                        object : FinCallback<Any> {
                            override fun onSuccess(result: Any?) {
                                callback.onSuccess(entryFile)
                            }

                            override fun onError(code: Int, error: String?) {
                                callback.onError(code, error)
                            }

                            override fun onProgress(code: Int, error: String?) {
                                callback.onProgress(code, error)
                            }
                        })
                }
                val ftpkgUrl = pack.ftpkgUrl
                // A local zip is unzipped only when the package has no ftpkgUrl, and its checksum
                // is not checked.
                if (zipFile.exists() && (ftpkgUrl == null || ftpkgUrl.isEmpty())) {
                    doUnzip(pack, zipFile, targetSourceDir)
                    res = GameSubpackageTaskInfo(1, zipFile.length().toInt())
                    return@forEach
                }
                downloader.downloadAppInfo(finAppInfo, pack,
                    object : FinCallback<File> {
                        override fun onSuccess(result: File?) {
                            if (AppletCache.isExtendPkgCacheEnabled(finAppInfo.appId)) {
                                val targetFile = getPackageCacheFile(pack.name)
                                if (targetFile.exists()) {
                                    callback.onSuccess(targetFile)
                                } else {
                                    callback.onError(
                                        9000,
                                        activity.getString(R.string.fin_applet_error_code_subpackage_file_not_exist)
                                    )
                                }
                            } else {
                                doUnzip(pack, result!!, targetSourceDir)
                            }
                        }

                        override fun onError(code: Int, error: String?) {
                            callback.onError(code, error)
                        }

                        override fun onProgress(code: Int, error: String?) {
                            callback.onProgress(code, error)
                        }
                    })

                // Returns 2 as soon as the download starts. The result arrives later through the
                // callback.
                res = GameSubpackageTaskInfo(2, 0)
            }
        }
        return res
    }

    /**
     * Does nothing for local applets, and the callback is not called. The page comes from
     * rootPath, replaced by startParams.pageURL when set, with a leading "/" removed. Example:
     * "/pages/index" becomes "pages/index". A blank path falls back to the main package's first
     * page.
     */
    fun initPackages(callback: FinCallback<List<Package>>?) {
        if (finAppInfo.isLocalApplet) return

        var path = appConfig.rootPath

        val startParams = finAppInfo.startParams
        FLog.d("PackageManager", "initPackages startParams : ${startParams}")
        if (startParams != null) {
            if (!startParams.pageURL.isNullOrBlank()) {
                path = startParams.pageURL!!
            }
        }
        path = path.removePrefix("/")
        if (path.isBlank()) {
            getAppPackage()?.apply {
                pages?.let {
                    if (it.isNotEmpty()) {
                        path = it[0] ?: ""
                    }
                }
            }
        }
        FLog.d("PackageManager", "initPackages path : ${path}")

        // This lookup only checks that some package exists. getPackagesByPath resolves the path
        // again on its own.
        var pack: Package? = getAppPackage()
        if (path.isNotBlank()) {
            val findPack = findPackageByPath(path)
            if (findPack != null) {
                pack = findPack
            }
        }
        FLog.d("PackageManager", "initPackages pack : ${pack}")
        if (pack == null) {
            callback?.onError(
                13001,
                activity.getString(R.string.fin_applet_page_not_found_notice).orDefault()
            )
            return
        }

        // The load runs in the background, so the synchronized getPackagesByPath does not block
        // the caller.
        runAsync {
            getPackagesByPath(path, object : FinCallback<List<Package>> {
                override fun onSuccess(result: List<Package>?) {
                    FLog.d("PackageManager", "initPackages getPackages onSuccess")
                    // Results that arrive after the activity is invalid are dropped, including
                    // progress events.
                    if (activity.isInvalid()) return
                    callback?.onSuccess(result)
                }

                override fun onProgress(code: Int, error: String?) {
                    if (activity.isInvalid()) return
                    callback?.onProgress(code, error)
                    // Progress also becomes event reports, so codes 101 to 104 from getPackage are
                    // recorded.
                    reportSubpackageEvent(code, error)
                }

                override fun onError(code: Int, error: String?) {
                    if (activity.isInvalid()) return
                    callback?.onError(code, error)
                }
            })
        }
    }

    /**
     * Codes 101 and 103 report the name alone. Codes 102 and 104 split "name&size", so "sub&20480"
     * gives name "sub" and packageSize 20480. Any other code, such as 1, is ignored.
     */
    private fun reportSubpackageEvent(code: Int, error: String?) {
        fun report(key: String, name: String, packageSize: Long?) {
            host.appletEvents.reportEvent(
                key,
                name,
                System.currentTimeMillis(),
                true,
                mapOf("packageSize" to packageSize)
            )
        }

        when (code) {
            101 -> report(
                "download_sub_package_start",
                error ?: "",
                null
            )

            102 -> report(
                "download_sub_package_done",
                error?.substringBefore("&") ?: "",
                error?.substringAfter("&")?.toLong()
            )

            103 -> report(
                "unzip_sub_package_start",
                error ?: "",
                null
            )

            104 -> report(
                "unzip_sub_package_done",
                error?.substringBefore("&") ?: "",
                error?.substringAfter("&")?.toLong()
            )
        }
    }

}
