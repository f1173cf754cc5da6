/*
 * Carries what a visual reader needs to open a book: the publication, its troya and path, where to
 * start, and a bookmark. Each format adds a preferences manager and a navigator factory typed to
 * that format. EPUB data pairs with EpubPreferences, and PDF data with the Pdfium preferences,
 * settings and editor types. A caller that matches on the subclass therefore gets a factory and a
 * manager whose types fit each other.
 */
package pl.alretix.videopoint.reader

import org.readium.adapters.pdfium.navigator.PdfiumPreferences
import org.readium.adapters.pdfium.navigator.PdfiumPreferencesEditor
import org.readium.adapters.pdfium.navigator.PdfiumSettings
import org.readium.r2.navigator.epub.EpubNavigatorFactory
import org.readium.r2.navigator.epub.EpubPreferences
import org.readium.r2.navigator.pdf.PdfNavigatorFactory
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import pl.alretix.videopoint.reader.preferences.PreferencesManager

/**
 * Sealed, so only the classes of this package (EPUB and PDF below) extend it, and a when over
 * ReaderInitData stays exhaustive. initialLocation is null when there is no saved position.
 */
sealed class VisualReaderInitData(
    override val troya: String,
    override val path: String,
    override val publication: Publication,
    val initialLocation: Locator?,
    val bookmark: String?
) : ReaderInitData()

/**
 * Every constructor argument except the last two is passed straight to VisualReaderInitData.
 */
class EpubReaderInitData(
    troya: String,
    path: String,
    publication: Publication,
    initialLocation: Locator?,
    bookmark: String?,
    val preferencesManager: PreferencesManager<EpubPreferences>,
    val navigatorFactory: EpubNavigatorFactory
) : VisualReaderInitData(troya, path, publication, initialLocation, bookmark)

class PdfReaderInitData(
    troya: String,
    path: String,
    publication: Publication,
    initialLocation: Locator?,
    bookmark: String?,
    val preferencesManager: PreferencesManager<PdfiumPreferences>,
    val navigatorFactory: PdfNavigatorFactory<PdfiumSettings, PdfiumPreferences, PdfiumPreferencesEditor>
) : VisualReaderInitData(troya, path, publication, initialLocation, bookmark)
