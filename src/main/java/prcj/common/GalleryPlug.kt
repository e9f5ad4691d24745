/*
 * Exposes gallery operations as handlers registered with the BasePlug base class, each unpacking
 * its untyped argument and delegating to Gallery, passing main where Gallery needs it. Three of
 * the handlers call the same Gallery.getByType and differ only in the FileType value they pass.
 * CreateThumbnail is registered through deferRegister instead and takes an extra deferId, which it
 * forwards to Gallery.createThumbnail.
 */
package prcj.common

class GalleryPlug : BasePlug() {
    init {
        register(this::FileList)
        register(this::GetAllFolders)
        register(this::GetRootFolders)
        register(this::GetAllIamges)
        register(this::GetAllVideos)
        register(this::GetAllAudios)
        register(this::GetThumbName)
        register(this::GetThumbnailUrl)
        deferRegister(this::CreateThumbnail)
    }

    private fun FileList(pAny: Any?): Rslt {
        // The argument must be a list whose first element is a non-null String and whose second
        // may be null; any other shape throws a cast or index exception here.
        val ar = pAny as List<*>
        return Gallery.fileList(main, ar[0] as String, ar[1] as String?)
    }

    private fun GetAllFolders(pAny: Any?): Rslt = Gallery.getAllFolders(main)

    private fun GetRootFolders(pAny: Any?): Rslt = Gallery.getRootFolders(main)

    private fun GetAllIamges(pAny: Any?): Rslt =
        Gallery.getByType(main, FileType.Image.value)

    private fun GetAllVideos(pAny: Any?): Rslt =
        Gallery.getByType(main, FileType.Video.value)

    private fun GetAllAudios(pAny: Any?): Rslt =
        Gallery.getByType(main, FileType.Audio.value)

    private fun GetThumbName(pAny: Any?): Rslt {
        val p = pAny as String
        return Rslt.ok(Gallery.getThumbName(p))
    }

    private fun GetThumbnailUrl(pAny: Any?): Rslt {
        val ar = pAny as List<*>
        // The order is the reverse of FileList: the first element may be null and the second must
        // be a non-null String.
        return Gallery.getThumbnailUrl(ar[0] as String?, ar[1] as String)
    }

    //region defer
    private fun CreateThumbnail(deferId: String, pAny: Any?): Rslt {
        // Whatever createThumbnail produces is not inspected, so this handler returns ok once the
        // call completes without throwing.
        Gallery.createThumbnail(main, deferId, pAny as String)
        return Rslt.ok()
    }
    //endregion
}
