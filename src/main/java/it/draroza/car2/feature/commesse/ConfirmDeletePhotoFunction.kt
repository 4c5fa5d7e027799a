package it.draroza.car2.feature.commesse

// Riferimento a JobDetailViewModel.confirmDeletePhoto.
internal class ConfirmDeletePhotoFunction(
    private val viewModel: JobDetailViewModel
) : Function1<Int, Unit> {
    /**
     * No bounds check here; idx goes straight to the view model.
     */
    override fun invoke(idx: Int) {
        viewModel.confirmDeletePhoto(idx)
    }

}
