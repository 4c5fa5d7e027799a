package it.draroza.car2.feature.commesse

// Riferimento a JobDetailViewModel.confirmDeletePhoto.
internal class ConfirmDeletePhotoFunction(
    private val viewModel: JobDetailViewModel
) : (Int) -> Unit {
    /**
     * No check here; photoId goes straight to the view model.
     */
    override fun invoke(photoId: Int) {
        viewModel.confirmDeletePhoto(photoId)
    }

}
