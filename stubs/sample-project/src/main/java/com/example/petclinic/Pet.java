package com.example.petclinic;

import java.time.LocalDate;

// Entity class of the sample project; its mapping is described in .idea/jpa-model.xml.
public class Pet {
    private Long id;
    private String name;
    private LocalDate birthDate;
    private Owner owner;
}
