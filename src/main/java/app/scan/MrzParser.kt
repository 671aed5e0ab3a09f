package app.scan

import app.documentscan.CameraXLiveData
import app.session.AppConfig
import app.session.AppFlags
import app.session.DebugLogger
import app.session.DocumentScanner
import app.session.LoggerFactory
import nashid.verify.sdk.model.DocumentType
import java.util.Locale
import java.util.regex.Pattern

/**
 * Parses MRZ (Machine Readable Zone) text lines to extract document information.
 * Handles 30-character TD1 (ID card) lines using regex patterns.
 */
class MrzParser(
    val viewModel: CameraXLiveData,
    val scanner: DocumentScanner
) {
    val logger: DebugLogger = LoggerFactory.getLogger("IdCardRepository")
    /**
     * Only the UAE branch sets this true, and nothing in this class resets it. After that, the
     * non-UAE number assignments guarded by it are skipped for the rest of this instance's life.
     */
    var documentNumberSet = false

    fun processTextLines(textAll: Array<String>) {
        var sex = ""
        val provider = AppConfig.provider

        val docPattern = if (provider.config.isUae == true) {
            Pattern.compile("^([A-Z]{2})([A-Z]{3})(<{9})([0-9]{1})([0-9]{9})(<{6})$")
        } else {
            Pattern.compile("([A|C|I][A-Z0-9<K]{1})([A-Z]{3})([A-Z0-9<]{9})([0-9]{1})")
        }

        val mrzPattern = if (provider.config.isUae == true) {
            Pattern.compile("([0-9]{6})([0-9]{1})([MFX<]{1})([0-9]{6})([0-9]{4})(<{11})([0-9]{1})")
        } else {
            Pattern.compile("([0-9]{6})([0-9]{1})([MFX<]{1})([0-9]{6})([0-9]{1})([A-Z]{3})([A-Z0-9<]{11})([A-Z0-9<]{1})")
        }

        // Used with matches(), so the whole line must be letters and '<' and begin with a letter
        // followed by '<'. Any digit rejects it.
        val nameMrzPattern = Pattern.compile("([A-Z]+)<([A-Z<]+)")

        // While the front side is not active, the whole frame is checked as one string by the
        // first country whose flag is true, in the order Oman, UAE, Kuwait. Bahrain's check is the
        // fallback. A hit calls resetFront.
        if (viewModel.frontActive.value == false) {
            val joinedText = textAll.joinToString(" ")
            when {
                provider.config.isOman == true -> {
                    if (MrzFieldFormatter.checkOman(joinedText)) viewModel.resetFront()
                }
                provider.config.isUae == true -> {
                    if (MrzFieldFormatter.checkUae(joinedText)) viewModel.resetFront()
                }
                provider.config.isKuwait == true -> {
                    if (MrzFieldFormatter.checkKuwait(joinedText)) viewModel.resetFront()
                }
                else -> {
                    if (MrzFieldFormatter.checkBahrain(joinedText)) viewModel.resetFront()
                }
            }
        }

        if (viewModel.frontActive.value == true) {
            if (viewModel.backActive.value == true) {
                var nameLineFound = false
                textLoop@ for (text in textAll) {
                    // Only lines of exactly 30 raw chars, the TD1 line length, are examined. Every
                    // other line reports failure, but the loop goes on to the next line.
                    if (text.length == 30) {
                        // normalizeFiller runs before '«' becomes '<', so at this point a 'K' or
                        // 'C' beside a '«' does not count as being beside filler.
                        val cleanedText = text.uppercase()
                            .replace(" ", "")
                            .let { normalizeFiller(it) }
                            .replace("«", "<")

                        val committedString = StringBuilder(cleanedText)
                        val tempString = committedString.toString()

                        // The raw length was 30, so this can only trigger when removing spaces
                        // dropped the cleaned line below 10 chars.
                        if (tempString.length < 10) {
                            viewModel.setSuccess(false)
                            continue
                        }

                        // Counting stops once the count passes 70% of the length. For a 30-char
                        // line, that happens at the 22nd '<'.
                        var fillerCount = 0
                        val totalLength = tempString.length
                        for (i in tempString.indices) {
                            if (tempString[i] == '<') fillerCount++
                            if (fillerCount > totalLength * 0.7) break
                        }

                        // Lines that are mostly filler are rejected. For example, 22 '<' out of 30
                        // exceeds 21.0. Such a line cannot be the name line.
                        if (fillerCount > tempString.length * 0.7) {
                            viewModel.setSuccess(false)
                            continue
                        }

                        // Only the first letter in the line decides. A line starting with "<<", or
                        // with no letter at all, ends this loop without a decision and falls
                        // through to the failure report below.
                        for (i in tempString.indices) {
                            val char = tempString[i]
                            if (char in 'A'..'Z') {
                                if (tempString.startsWith("<<")) break

                                val nameMatcher2 = nameMrzPattern.matcher(committedString.toString())
                                if (nameMatcher2.matches()) {
                                    // Fillers become spaces, so a double filler yields an empty
                                    // part when split. "DOE<<JOHN" splits to ["DOE", "", "JOHN"],
                                    // and the rebuild below gives "DOE<" + "" + "<" + "JOHN" =
                                    // "DOE<<JOHN", keeping the double filler.
                                    val names = committedString.toString().replace("<", " ").replace("«", " ").trim()
                                        .split(" ")
                                    val name = StringBuilder()
                                    name.append(names[0]).append("<")

                                    for (j in 1 until names.size) {
                                        name.append(names[j])
                                        if (j < names.size - 1) name.append("<")
                                    }

                                    // The line begins with a letter, and trimming and rebuilding
                                    // keep its length at most 30. Padding brings it back to 30
                                    // before trailing K/S misreads become '<'.
                                    while (name.length < 30) name.append("<")
                                    val name2 = replaceTrailingFiller(name.toString())

                                    if (name2.length == 30) {
                                        // A run of three or more '<' together with the letter
                                        // after it collapses to one '<'. For example, "AB<<<CD"
                                        // becomes "AB<D". Digits are then mapped to look-alike
                                        // letters, since names hold no digits. The result can be
                                        // shorter than 30.
                                        val cleanedName = name2.replace(Regex("<{3,}[A-Z]"), "<")
                                            .replace('1', 'I')
                                            .replace('0', 'O')
                                            .replace('5', 'S')
                                            .replace('8', 'B')
                                            .replace('6', 'G')
                                            .replace('2', 'Z')
                                            .replace('9', 'G')
                                            .trim()

                                        provider.config.mrzLine3 = cleanedName

                                        // The readable name drops the trailing run of '<', K, S, k
                                        // and s, then turns inner fillers into spaces. For
                                        // example, "DOE<<JOHN<<<K" becomes "DOE  JOHN".
                                        val fixedName = cleanedName.replace(Regex("[<KSks]+\$"), "").replace("<", " ").trim()
                                        provider.config.processedName = fixedName

                                        nameLineFound = true
                                        viewModel.setBackActive(false)
                                        break@textLoop
                                    }
                                }
                                // The first letter decides this line; move on without reporting failure
                                continue@textLoop
                            }
                        }
                        // Reached for a 30-char line with no letter, or with a letter but a
                        // leading "<<".
                        viewModel.setSuccess(false)
                    } else {
                        viewModel.setSuccess(false)
                    }
                }
                if (!nameLineFound) {
                    viewModel.setSuccess(false)
                    return
                }
            }

            // Runs in the same call right after a name line is found, and in later calls once
            // backActive stays false.
            if (viewModel.backActive.value == false) {
                for (text in textAll) {
                    val committedString = StringBuilder(
                        text.replace(" ", "")
                            .uppercase()
                            .let { normalizeFiller(it) }
                            .replace("«", "<")
                    )

                    val nameMatcher1 = nameMrzPattern.matcher(committedString.toString())
                    logger.d("Attempting to match name pattern with string: $committedString")

                    if (nameMatcher1.matches() && viewModel.backActive.value == true) {
                        logger.d("MRZ3 pattern matched for name")

                        val fixedName = committedString.toString().replace("<", " ").replace("«", " ").trim()
                            .replace(Regex("[<KSks]+\$"), "")
                            .trim()
                        provider.config.processedName = fixedName

                        val rawName = committedString.toString()
                        logger.d("Raw name from MRZ: $rawName")

                        val processedName = rawName
                            .replace("<", " ")
                            .replace("«", " ")
                            .trim()
                        provider.config.processedName = processedName
                        logger.d("Processed name: ${provider.config.processedName}")

                        val nameParts = provider.config.processedName?.split(" ") ?: emptyList()
                        logger.d("Name parts: ${nameParts.joinToString(", ")}")

                        val nameBuilder = StringBuilder()
                        nameBuilder.append(nameParts.getOrNull(0) ?: "").append("<")
                        logger.d("Added first name: $nameBuilder")

                        for (index in 1 until nameParts.size) {
                            nameBuilder.append(nameParts[index])
                            if (index < nameParts.size - 1) nameBuilder.append("<")
                        }

                        while (nameBuilder.length < 30) {
                            nameBuilder.append("<")
                        }

                        val formattedMRZName = replaceTrailingFiller(nameBuilder.toString())
                        logger.d("Final formatted MRZ3 name: $formattedMRZName")

                        provider.config.mrzLine3 = formattedMRZName
                        logger.d("Stored MRZ3 line in Utility: ${provider.config.mrzLine3}")

                        viewModel.setBackActive(false)
                        logger.d("Name processing completed successfully")
                    } else {
                        logger.d("Name pattern did not match or IdLine3 was false")
                        logger.d("Matcher result: ${nameMatcher1.matches()}")
                        logger.d("IdLine3 value: ${viewModel.backActive.value}")
                    }

                    // When the char just before the first "MN" is '0' and "MN" is not within the
                    // first two positions, every '0' from that char to the end becomes 'O'. For
                    // example, "AB0MN120" becomes "ABOMN12O". The startsWith check always holds
                    // here.
                    var index = committedString.indexOf("MN")
                    var modifiedText = committedString.toString()

                    if (index > 1 && committedString[index - 1] == '0') {
                        val beforeMN = committedString.substring(0, index - 1)
                        var afterMN = committedString.substring(index - 1)
                        if (afterMN.startsWith("0")) {
                            afterMN = afterMN.replace("0", "O")
                        }
                        modifiedText = beforeMN + afterMN
                    }

                    // A final 'O' becomes '0'. Input is already uppercase, so only the 'O' case
                    // applies.
                    val lastChar = modifiedText.lastOrNull() ?: ' '
                    if (lastChar.isLetter()) {
                        if (lastChar == 'O' || lastChar == 'o') {
                            modifiedText = modifiedText.substring(0, modifiedText.length - 1) + "0"
                        }
                    }

                    if (modifiedText.length >= 25) {
                        modifiedText = padLine(modifiedText)
                    }

                    val docMatcher = mrzPattern.matcher(MrzFieldFormatter.formatLine(modifiedText))

                    // The non-UAE pattern spans 15 chars, so only the first 15 are offered. The
                    // anchored UAE pattern needs the full line.
                    val nameMatchString = if (provider.config.isUae == true) committedString.toString()
                    else if (committedString.length > 15) committedString.substring(0, 15) else committedString.toString()

                    val nameMatcher = docPattern.matcher(nameMatchString)
                    if (nameMatcher.matches() && viewModel.nameActive.value == true) {
                        // A line longer than 30 gives a negative count, and the loop adds nothing.
                        val paddingNeeded = 30 - committedString.length
                        for (i in 0 until paddingNeeded) {
                            committedString.append("<")
                        }

                        var formattedCommittedString = committedString.toString().uppercase()
                        // For Bahrain, trailing uppercase K/S misreads become '<' first, then
                        // filler normalization runs again on the result.
                        if (provider.config.isBahrain == true) {
                            formattedCommittedString = normalizeFiller(replaceTrailingSFiller(formattedCommittedString))
                        }
                        // For UAE, only the first two chars go through correctLetter; the rest of
                        // the line is stored as is.
                        if (provider.config.isUae == true && formattedCommittedString.length >= 2) {
                            val country = formattedCommittedString.substring(0, 2)

                            val correctedCountry = country.mapIndexed { _, char ->
                                MrzFieldFormatter.correctLetter(char)
                            }.joinToString("")
                            provider.config.mrzLine1 = correctedCountry + formattedCommittedString.substring(2)
                        } else {
                            provider.config.mrzLine1 = formattedCommittedString
                        }

                        // For non-UAE cards the number can be set more than once in this block:
                        // from group 3 here, then again from group 3 or the Kuwait 12-digit value
                        // below. The last call wins.
                        if (provider.config.isUae == true) {
                            viewModel.setNumberValue(MrzFieldFormatter.formatNumber(nameMatcher.group(5)!!))
                            documentNumberSet = true
                        } else if (!documentNumberSet) {
                            viewModel.setNumberValue(MrzFieldFormatter.formatNumber(nameMatcher.group(3)!!))
                        }

                        if (provider.config.isKuwait == true && !documentNumberSet) {
                            // The lazy prefix lets the 12 digits sit directly before the trailing
                            // filler. With "…123456789012345<<<", group 1 is "456789012345".
                            val documentNumberPattern = """.*?(\d{12})[<]*$""".toRegex()
                            val fullMRZ = committedString.toString()

                            val documentNumberMatch = documentNumberPattern.find(fullMRZ)
                            if (documentNumberMatch != null) {
                                val documentNumber = documentNumberMatch.groupValues[1]
                                logger.d("Full MRZ: $fullMRZ")
                                logger.d("Kuwait ID document number extracted: $documentNumber")
                                viewModel.setNumberValue(documentNumber)
                            } else {
                                // Fallback when the 12 digits are not followed only by filler to
                                // the end. findAll returns non-overlapping 12-digit runs, and the
                                // last one is used.
                                val extractedNumbers = Regex("""\d{12}""").findAll(fullMRZ).map { it.value }.toList()
                                if (extractedNumbers.isNotEmpty()) {
                                    val selectedNumber = extractedNumbers.last()
                                    logger.d("Kuwait ID document number (last 12 digits): $selectedNumber")
                                    viewModel.setNumberValue(selectedNumber)
                                } else {
                                    logger.d("Kuwait ID pattern not found, falling back to default")
                                    viewModel.setNumberValue(MrzFieldFormatter.formatNumber(nameMatcher.group(3)!!))
                                }
                            }
                        } else if (!documentNumberSet) {
                            viewModel.setNumberValue(MrzFieldFormatter.formatNumber(nameMatcher.group(3)!!))
                        }

                        // On both layouts, group 2 is the three letters after the first two chars
                        // and group 1 is the first two chars. Group 1 is letter-corrected for UAE
                        // in the same way as the stored line.
                        val nationalId = nameMatcher.group(2)
                        provider.config.nationalId = MrzFieldFormatter.formatName(nationalId!!)

                        var nationalityCode = nameMatcher.group(1)
                        if (provider.config.isUae == true && nationalityCode != null) {
                            nationalityCode = nationalityCode.map { char ->
                                MrzFieldFormatter.correctLetter(char)
                            }.joinToString("")
                        }
                        provider.config.nationality = nationalityCode
                        viewModel.setNameActive(false)
                    }

                    if (modifiedText.length == 30) {
                        if (docMatcher.matches() && viewModel.docActive.value == true) {
                            val formattedText = MrzFieldFormatter.formatLine(modifiedText)
                            val modifiedTextBuilder = StringBuilder(formattedText)
                            provider.config.mrzLine2 = formattedText

                            viewModel.setBackBirthDate(docMatcher.group(1))
                            viewModel.setBackExpiryDate(docMatcher.group(4))
                            // The pattern allows only 'M', 'F', 'X' or '<' in group 3; '<' maps to
                            // an empty sex.
                            val sexCode = docMatcher.group(3)?.trim()?.uppercase()
                            val mappedSex = when (sexCode) {
                                "M" -> "M"
                                "F", "E" -> "F"
                                "X" -> "X"
                                else -> ""
                            }
                            provider.config.sex = mappedSex
                            if (provider.config.isUae == true) {
                                provider.config.countryCode = null
                            } else {
                                provider.config.countryCode = docMatcher.group(6)
                            }
                            // A match of this pattern on a Kuwait card is only logged; no field is
                            // set from it.
                            if (provider.config.isKuwait == true) {
                                val addressPattern = """EGY(\d{8})""".toRegex()
                                val addressMatch = addressPattern.find(modifiedTextBuilder.toString())
                                if (addressMatch != null) {
                                    val addressNumber = addressMatch.groupValues[1]
                                    logger.d("Kuwait ID address number extracted: $addressNumber")
                                }
                            }
                            viewModel.setDocFlag(false)
                            sex = mappedSex
                        }
                    }

                    // Stops reading further lines once all three phases are finished.
                    if (viewModel.nameActive.value == false && viewModel.docActive.value == false && viewModel.backActive.value == false) {
                        break
                    }
                }
            }
        }

        logger.d("Final value before validation - MRZ3: ${provider.config.mrzLine3}")

        if (provider.config.mrzLine1 != null && provider.config.mrzLine2 != null && provider.config.mrzLine3 != null) {
            logger.d("All MRZ lines found. Proceeding with validation")

            // While validActive is false, the number and dates are cleared and all three phases
            // are re-armed. The stored mrzLine fields are left as they are.
            if (viewModel.validActive.value == false) {
                viewModel.setNumberValue(null)
                viewModel.setBackBirthDate(null)
                viewModel.setBackExpiryDate(null)
                viewModel.setNameActive(true)
                viewModel.setDocFlag(true)
                viewModel.setBackActive(true)
                viewModel.setSuccess(false)
            } else if (viewModel.docNumber.value?.isNotEmpty() == true &&
                viewModel.validActive.value == true &&
                viewModel.backBirthDate.value!!.isNotEmpty() &&
                viewModel.backExpiryDate.value!!.isNotEmpty()
            ) {
                val birthDate = viewModel.backBirthDate.value
                val expiryDate = viewModel.backExpiryDate.value
                val documentNumber = viewModel.docNumber.value

                // The scanner and config get the same values. The view model is then notified in
                // this order: completed, back, success flag, done flag, success event. Any
                // exception in this block reports failure instead.
                try {
                    if (documentNumber?.isNotEmpty() == true) {
                        scanner.birthDate = birthDate
                        scanner.expiryDate = expiryDate
                        scanner.setDocumentNumber(documentNumber)

                        provider.config.birthDate = birthDate
                        provider.config.expiryDate = expiryDate
                        provider.config.docNumber = documentNumber
                        provider.config.sex = sex.uppercase()

                        viewModel.notifyCompleted()
                        viewModel.notifyBack()
                        viewModel.setSuccess(true)
                        viewModel.setDone(true)
                        viewModel.notifySuccess()
                    } else {
                        viewModel.setSuccess(false)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    viewModel.setSuccess(false)
                }
            } else {
                viewModel.setSuccess(false)
            }
        } else {
            // Logs which of the three lines are still missing, to help diagnose partial scans.
            val mrz1Found = provider.config.mrzLine1 != null
            val mrz2Found = provider.config.mrzLine2 != null
            val mrz3Found = provider.config.mrzLine3 != null

            logger.d("Missing MRZ lines - MRZ1: $mrz1Found, MRZ2: $mrz2Found, MRZ3: $mrz3Found")
            viewModel.setSuccess(false)
        }
    }

    /**
     * Processes the full OCR text from the front side of a document to detect
     * the document type (Oman, UAE, Kuwait, Bahrain, Qatar) by searching for
     * known identifying strings.
     */
    fun processFrontText(originalText: String) {
        // Spaces are removed before newlines become spaces. Identifiers without spaces match
        // within a line, but "IDENTITY CARD" and "RESIDENT CARD" only match when their two words
        // were split across a line break.
        val cleanedText = originalText.replace(" ", "")
            .uppercase(Locale.getDefault())
            .replace("\n", " ")
            .uppercase(Locale.getDefault())

        logger.d("Front view scanning : $cleanedText")

        // The expected type comes from AppFlags.BACK_DOC_TYPE; the text only confirms it or
        // reports failure.
        val documentType = AppFlags.BACK_DOC_TYPE

        when (documentType) {
            DocumentType.OMAN_ID -> {
                val identifiers = listOf("SULTANATEOFOMAN")
                val idVals = listOf("IDENTITY CARD", "RESIDENT CARD")

                // Oman needs the country string and at least one of the two card strings.
                if (!cleanedText.contains(identifiers[0]) || !(cleanedText.contains(idVals[0]) || cleanedText.contains(idVals[1]))) {
                    viewModel.setSuccess(false)
                } else {
                    // Confirmation clears the captured dates and number and raises the flags that
                    // arm the back-side scan. The Oman, Kuwait, UAE and Bahrain branches set the
                    // same flags.
                    viewModel.backBirthDate.value = null
                    viewModel.backExpiryDate.value = null
                    viewModel.docNumberField.value = null
                    viewModel.idCardField.value = true
                    viewModel.frontFlag.value = true
                    viewModel.backFlag.value = true
                    viewModel.nameFlag.value = true
                    viewModel.docFlag.value = true

                    val provider = AppConfig.provider
                    provider.config.omanFlag = true
                }
            }

            DocumentType.KUWAIT_ID -> {
                val identifiers = listOf("STATEOFKUWAITCIVILIDCARD", "CIVILID")

                // Kuwait passes when either string is present.
                if (!cleanedText.contains(identifiers[0]) && !cleanedText.contains(identifiers[1])) {
                    viewModel.setSuccess(false)
                } else {
                    viewModel.backBirthDate.value = null
                    viewModel.backExpiryDate.value = null
                    viewModel.docNumberField.value = null
                    viewModel.idCardField.value = true
                    viewModel.frontFlag.value = true
                    viewModel.backFlag.value = true
                    viewModel.nameFlag.value = true
                    viewModel.docFlag.value = true

                    val provider = AppConfig.provider
                    provider.config.kuwaitFlag = true
                }
            }

            DocumentType.UAE_ID -> {
                val identifiers = listOf("UNITEDARABEMIRATES")
                val idVals = listOf("IDENTITYCARD")

                // This condition passes whenever the country string is present; "IDENTITYCARD"
                // does not change the outcome. The Bahrain check below works the same way.
                if (!(cleanedText.contains(identifiers[0]) && cleanedText.contains(idVals[0])) &&
                    !cleanedText.contains(identifiers[0])) {
                    viewModel.setSuccess(false)
                } else {
                    viewModel.backBirthDate.value = null
                    viewModel.backExpiryDate.value = null
                    viewModel.docNumberField.value = null
                    viewModel.idCardField.value = true
                    viewModel.frontFlag.value = true
                    viewModel.backFlag.value = true
                    viewModel.nameFlag.value = true
                    viewModel.docFlag.value = true

                    val provider = AppConfig.provider
                    provider.config.uaeFlag = true
                }
            }

            DocumentType.BAHRAIN_ID -> {
                val identifiers = listOf("KINGDOMOFBAHRAIN")
                val idVals = listOf("IDENTITYCARD")

                if (!(cleanedText.contains(identifiers[0]) && cleanedText.contains(idVals[0])) &&
                    !cleanedText.contains(identifiers[0])) {
                    viewModel.setSuccess(false)
                } else {
                    viewModel.backBirthDate.value = null
                    viewModel.backExpiryDate.value = null
                    viewModel.docNumberField.value = null
                    viewModel.idCardField.value = true
                    viewModel.frontFlag.value = true
                    viewModel.backFlag.value = true
                    viewModel.nameFlag.value = true
                    viewModel.docFlag.value = true

                    val provider = AppConfig.provider
                    provider.config.bahrainFlag = true
                }
            }

            DocumentType.QATAR_ID -> {
                val identifiers = listOf("STATEOFQATAR", "QATARID")

                // Qatar passes when either string is present.
                if (!cleanedText.contains(identifiers[0]) && !cleanedText.contains(identifiers[1])) {
                    viewModel.setSuccess(false)
                } else {
                    // Unlike the other branches, Qatar clears the front and back flags, the Qatar
                    // field flag and validFlag. It also clears the UAE, Bahrain and Oman config
                    // flags.
                    viewModel.backBirthDate.value = null
                    viewModel.backExpiryDate.value = null
                    viewModel.docNumberField.value = null
                    viewModel.idCardField.value = true
                    viewModel.frontFlag.value = false
                    viewModel.backFlag.value = false
                    viewModel.qatarFlagField.value = false
                    viewModel.nameFlag.value = true
                    viewModel.docFlag.value = true

                    val provider = AppConfig.provider
                    provider.config.qatarFlag = true
                    provider.config.uaeFlag = false
                    provider.config.bahrainFlag = false
                    provider.config.omanFlag = false
                    viewModel.validFlag.value = false
                }
            }

            else -> {
                viewModel.setSuccess(false)
            }
        }
        // Runs after every branch, including failures.
        viewModel.setDone(false)
    }

    /**
     *  Checks whether the recognized text belongs to a UAE identity card
     **/
    fun checkIdentityCard(originalText: String) {
        // Same text cleaning as processFrontText. Spaces are dropped first, so the identifiers are
        // searched with their words joined.
        var from: String = originalText.replace(" ", "");
        from = from.uppercase(Locale.getDefault());
        from = from.replace("\n", " ").uppercase(Locale.getDefault());

        // The condition reduces to the presence of "UNITEDARABEMIRATES" alone.
        if (((from.contains("UNITEDARABEMIRATES") && from.contains("IDENTITYCARD")))
            || from.contains("UNITEDARABEMIRATES")
        ) {
            viewModel.idNumber.value = null;
            viewModel.birthDate.value = null;
            viewModel.expiryDate.value = null;
            viewModel.identityCardDetected.value = true;
            viewModel.awaitingLine1.value = true;
            viewModel.awaitingLine2.value = true;
            viewModel.captureEnabled.value = true;
            viewModel.documentDetected.value = true;
            AppConfig.config.isUaeIdCard = true;
        }
        else {
            viewModel.documentDetected.value = false;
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

        textAll.forEach { textLine ->
            if (textLine.length == 30) {
                // #################### MRZ: 30 characters #################
                val matchheldFront1 = patternFrontL1.matcher(textLine);
                // Each 30-char line is tried against all three patterns, so each match clears its
                // own awaiting flag independently.
                val matchheldFront2 = patternFrontL2.matcher(textLine);
                val matchheldFront3 = patternFrontL3.matcher(textLine);
                if (matchheldFront1.matches()) {
                    AppConfig.config.mrzLine1 = textLine;
                    viewModel.idNumber.value = MrzFieldFormatter.formatIdNumber(matchheldFront1.group(5)!!);


                    AppConfig.config.issuingCountry = MrzFieldFormatter
                        .formatCountryCode(matchheldFront1.group(2)!!)

                    AppConfig.config.documentCode =  matchheldFront1.group(1);
                    AppConfig.config.optionalData =  matchheldFront1.group(5);
                    AppConfig.config.documentNumber =  matchheldFront1.group(3);
                    scanner.documentNumber = matchheldFront1.group(3);
                    viewModel.awaitingLine1.value = false;
                }
                if (matchheldFront2.matches()) {

                    AppConfig.config.mrzLine2 =textLine;
                    viewModel.birthDate.value =matchheldFront2.group(1);
                    viewModel.expiryDate.value =matchheldFront2.group(4);
                    val sex: String = when (matchheldFront2.group(3)?.trim()?.uppercase(Locale.ROOT)) {
                        "F", "E" -> "F"
                        "M" -> "M"
                        "X" -> "X"
                        else -> ""
                    }

                    AppConfig.config.birthDate = matchheldFront2.group(1);
                    AppConfig.config.expiryDate = matchheldFront2.group(4);
                    AppConfig.config.sex = sex.uppercase(Locale.ROOT);


                    scanner.birthDate = matchheldFront2.group(1);
                    scanner.expiryDate = matchheldFront2.group(4);
                    AppConfig.config.nationality = matchheldFront2.group(6);
                    viewModel.awaitingLine2.value = false;
                }
                if (matchheldFront3.matches()) {

                    // Fillers and '«' become spaces. The result is trimmed and stored as the full
                    // name.
                    val nameline: String = textLine.replace("[<«]".toRegex(), " ")
                    var name: String? = nameline.replace("<{3,}[A-Z]".toRegex(), "").trim()
                    AppConfig.config.fullName  =  name;
                    AppConfig.config.mrzLine3  = textLine;
                    viewModel.awaitingLine3.value = false;
                }
                // This return inside the inline forEach leaves parseTextLines itself. No later
                // lines are read once all three lines are in.
                if (viewModel.awaitingLine1.value == false &&
                    viewModel.awaitingLine2.value == false && viewModel.awaitingLine3.value == false
                ) {
                    viewModel.scanInProgress.value = false;
                    viewModel.mrzComplete.value =true;
                    viewModel.documentDetected.value = true;

                    viewModel.skipNfcEnabled.value = true;

                    viewModel.captureEnabled.value =true;

                    return
                }

            } else {
                // Any line that is not 30 chars clears documentDetected, even when another line in
                // the same frame matched.
                viewModel.documentDetected.value =false;
            }
        }
    }

    companion object {
        /**
         * Turns 'K' or 'C' into '<' when both neighbours are '<', 'K' or 'C', and a last
         * 'K' or 'C' into 'K'; any other is kept.
         */
        fun normalizeFiller(s: String): String {
            val result = StringBuilder()
            for (i in s.indices) {
                val c = s[i]
                if (c == 'K' || c == 'C') {
                    val prev = if (i > 0) s[i - 1] else null
                    val next = if (i < s.length - 1) s[i + 1] else null

                    // Neighbours are read from the input, not the result, so '<KK<' becomes
                    // '<<<<'. A K or C at either end lacks a neighbour: the first is kept and the
                    // last becomes 'K'. 'ACB' stays 'ACB'.
                    if ((prev == '<' || prev == 'K' || prev == 'C') &&
                        (next == '<' || next == 'K' || next == 'C')) {
                        result.append('<')
                        continue
                    }
                    result.append(if (next == null) 'K' else c)
                } else {
                    result.append(c)
                }
            }
            return result.toString()
        }

        /**
         * Replaces trailing filler characters (K, S, k, s, <) at the end of MRZ lines with proper '<'.
         */
        fun replaceTrailingFiller(s: String): String {
            // Walks back over the final run of '<', K, S, k and s, then turns that whole run into
            // '<'. For example, "DOE<JOHNK<S" becomes "DOE<JOHN<<<". An empty string comes back
            // empty, and an all-filler string comes back all '<'.
            val chars = s.toCharArray()
            var i = chars.lastIndex
            while (i >= 0 && chars[i] in "<KSks") i--
            i++

            while (i < chars.size) {
                val c = chars[i]
                if (c == 'K' || c == 'S' || c == 'k' || c == 's') {
                    chars[i] = '<'
                }
                i++
            }
            return String(chars)
        }

        /**
         * Replaces trailing uppercase filler characters (K, S, <) with proper '<'.
         */
        fun replaceTrailingSFiller(s: String): String {
            // Same walk as replaceTrailingFiller but only with uppercase 'K' and 'S'. For example,
            // "AB12KS<" becomes "AB12<<<".
            val chars = s.toCharArray()
            var i = chars.lastIndex
            while (i >= 0 && chars[i] in "<KS") i--
            i++

            while (i < chars.size) {
                val c = chars[i]
                if (c == 'K' || c == 'S') {
                    chars[i] = '<'
                }
                i++
            }
            return String(chars)
        }

        /**
         * Pads a line ending in a digit to 30 characters by inserting '<' before its last character.
         */
        fun padLine(s: String): String {
            // The caller passes only lines of 25 or more chars, so s is never empty here.
            if (s.length >= 30) return s
            val lastChar = s[s.length - 1]
            if (lastChar.isDigit()) {
                val paddingNeeded = 30 - s.length
                val sb = StringBuilder(s)
                for (i in 0 until paddingNeeded) {
                    // Inserting at length - 1 each time keeps the original last char at the end.
                    // For example, a 27-char line ending in '7' gains three '<' just before the
                    // '7'.
                    sb.insert(sb.length - 1, '<')
                }
                return sb.toString()
            }
            return s
        }
    }
}
