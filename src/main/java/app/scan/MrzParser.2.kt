package app.scan

import app.documentscan.CameraXLiveData
import app.mrz.MrzFieldFormatter
import app.session.AppConfig
import app.session.DocumentScanner
import java.util.Locale
import java.util.Objects
import java.util.regex.Pattern

class MrzParser(
    val cameraXLiveData: CameraXLiveData,
    val scanDocument: DocumentScanner,
) {

    /**
     *  Checks whether the recognized text belongs to a UAE identity card
     **/
    fun checkIdentityCard(originalText: String) {
        // Spaces are removed so "UNITED ARAB EMIRATES" matches as one token; newlines become
        // spaces only afterwards, so a name split across lines does not match.
        var from: String = originalText.replace(" ", "");
        from = from.uppercase(Locale.getDefault());
        from = from.replace("\n", " ").uppercase(Locale.getDefault());

        // The condition reduces to the text containing UNITEDARABEMIRATES; IDENTITYCARD is not
        // required.
        if (((from.contains("UNITEDARABEMIRATES") && from.contains("IDENTITYCARD")))
            || from.contains("UNITEDARABEMIRATES")
        ) {
            cameraXLiveData.idNumber.value = null;
            cameraXLiveData.birthDate.value = null;
            cameraXLiveData.expiryDate.value = null;
            cameraXLiveData.identityCardDetected.value = true;
            cameraXLiveData.awaitingLine1.value = true;
            cameraXLiveData.awaitingLine2.value = true;
            cameraXLiveData.captureEnabled.value = true;
            cameraXLiveData.documentDetected.value = true;
            AppConfig.config.isUaeIdCard = true;
        }
        else {
            // Text without the country name reports no document.
            cameraXLiveData.documentDetected.value = false;
        }

    }

    /**
     * Parses the 30-character MRZ lines of an identity card
     **/
    fun parseTextLines(textAll: Array<String>) {

        val patternFrontL1: Pattern =
            Pattern.compile("([A-Z0-9<K]{2})([A-Z]{3})([0-9]{9})([0-9]{1})([0-9]{15})");
        val patternFrontL2: Pattern =
            Pattern.compile("([0-9]{6})([0-9]{1})([MFX<]{1})([0-9]{6})([0-9]{1})([A-Z]{3})([A-Z0-9<]{11})([0-9<]{1})");
        val patternFrontL3: Pattern = Pattern.compile("([A-Z]+)<([A-Z<]+)");

        // Only lines of exactly 30 characters are considered, the length of each line in a
        // three-line MRZ.
        textAll.forEach { textLine ->
            if (textLine.length == 30) {
                // #################### MRZ: 30 characters #################
                val matchheldFront1 = patternFrontL1.matcher(textLine);
                val matchheldFront2 = patternFrontL2.matcher(textLine);
                val matchheldFront3 = patternFrontL3.matcher(textLine);
                if (matchheldFront1.matches()) {
                    AppConfig.config.mrzLine1 = textLine;
                    // The ID number is formatted from the 15-digit optional data, not from the
                    // 9-digit document number.
                    cameraXLiveData.idNumber.value = MrzFieldFormatter.formatIdNumber(
                        Objects.requireNonNull(
                            matchheldFront1.group(5)
                        )
                    );


                    AppConfig.config.issuingCountry = MrzFieldFormatter
                        .formatCountryCode(Objects.requireNonNull(matchheldFront1.group(2)))

                    AppConfig.config.documentCode =  matchheldFront1.group(1);
                    AppConfig.config.optionalData =  matchheldFront1.group(5);
                    AppConfig.config.documentNumber =  matchheldFront1.group(3);
                    scanDocument.documentNumber = matchheldFront1.group(3);
                    cameraXLiveData.awaitingLine1.value = false;
                }
                if (matchheldFront2.matches()) {

                    AppConfig.config.mrzLine2 =textLine;
                    cameraXLiveData.birthDate.value =matchheldFront2.group(1);
                    cameraXLiveData.expiryDate.value =matchheldFront2.group(4);
                    // The sex group only admits M, F, X or <; "<" gives "".
                    val sex: String = when (matchheldFront2.group(3)?.trim()?.uppercase(Locale.ROOT)) {
                        "F", "E" -> "F"
                        "M" -> "M"
                        "X" -> "X"
                        else -> ""
                    }

                    AppConfig.config.birthDate = matchheldFront2.group(1);
                    AppConfig.config.expiryDate = matchheldFront2.group(4);
                    AppConfig.config.sex = sex.uppercase(Locale.ROOT);


                    scanDocument.birthDate = matchheldFront2.group(1);
                    scanDocument.expiryDate = matchheldFront2.group(4);
                    AppConfig.config.nationality = matchheldFront2.group(6);
                    cameraXLiveData.awaitingLine2.value = false;
                }
                if (matchheldFront3.matches()) {

                    // Filler "<" and "«" become spaces, and the name is trimmed.
                    val nameline: String = textLine.replace("[<«]".toRegex(), " ")
                    var name: String? = nameline.replace("<{3,}[A-Z]".toRegex(), "").trim()
                    AppConfig.config.fullName  =  name;
                    AppConfig.config.mrzLine3  = textLine;
                    cameraXLiveData.awaitingLine3.value = false;
                }
                // Once all three lines are seen, capture is enabled and the method returns,
                // ignoring later lines in this batch.
                if (cameraXLiveData.awaitingLine1.value == false &&
                    cameraXLiveData.awaitingLine2.value == false && cameraXLiveData.awaitingLine3.value == false
                ) {
                    cameraXLiveData.scanInProgress.value = false;
                    cameraXLiveData.mrzComplete.value =true;
                    cameraXLiveData.documentDetected.value = true;

                    cameraXLiveData.skipNfcEnabled.value = true;

                    cameraXLiveData.captureEnabled.value =true;

                    return
                }

            } else {
                // Any line not 30 characters long clears documentDetected, even when another line
                // in the same batch matched.
                cameraXLiveData.documentDetected.value =false;
            }
        }
    }
}
